/*
 * Checks that Account equality ignores friend order and duplicates: the lists [bob, cid] and [cid,
 * bob, cid] must give one HashSet entry, so equals and hashCode must agree for both.
 */
package com.peltabex.mediation.login;

import static org.junit.Assert.assertEquals;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.player.Player;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class AccountTest {
    @Test
    public void accountsWithTheSameFriendsInAnotherOrderAreOneInAHashSet() {
        Player bob = new Player("100001", "Bob", AccountType.FUSE_TWITTER, "bob", 0, false);
        Player cid = new Player("100002", "Cid", AccountType.FUSE_TWITTER, "cid", 0, true);
        Account one = new Account(new ArrayList<>(Arrays.asList(bob, cid)), FuseError.NONE);
        Account other = new Account(new ArrayList<>(Arrays.asList(cid, bob, cid)), FuseError.NONE);
        assertEquals(1, new HashSet<>(Arrays.asList(one, other)).size());
    }
}
