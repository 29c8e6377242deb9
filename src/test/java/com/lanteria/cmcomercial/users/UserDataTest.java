/*
 * Checks how User data is kept: updateFromFirebase merging a freshly read record into a held one,
 * and the per-month quota and sales lookups when a year comes back from the database as a list.
 * The second test writes under users/<uid> and cuotasGlobal, waits for FirebaseGlobal to reflect
 * both, and removes them in a finally block.
 */
package com.lanteria.cmcomercial.users;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.StandInData;
import com.lanteria.material.utils.Firebase;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * What the program keeps of a user record and of the global figures as the database changes them.
 */
class UserDataTest {

    @Test
    void aRecordReadAgainKeepsItsAndroidPermissions() {
        // The merge below runs through Fx, so the toolkit is started first.
        Fx.start();
        User held = new User();
        User read = new User();
        read.setAccessProfileName("Vendedores");
        read.setCanEditPrice(true);
        read.setSeeAllCustomers(true);
        Fx.run(() -> held.updateFromFirebase(read));
        // Only the two Android flags are checked, on the held object after the merge.
        assertTrue(Fx.call(() -> held.getCanEditPrice() && held.getSeeAllCustomers()));
    }

    /**
     * A year whose only month is January comes back from the database as a list.
     */
    @Test
    void theQuotasAndSalesOfAYearReadAsAListAreFound() throws Exception {
        StandInData.signIn();
        String uid = StandInData.unique("vendedor");
        // One month, keyed 1, with cuota 500 and total 250; the waits expect getCuotaForMonth(1,
        // 2090) to give 500 and getSaleForMonth(1, 2090) to give 250.
        Map<String, Object> year = Map.of("2090", Map.of("1", Map.of("cuota", 500, "total", 250)));
        try {
            Firebase.getReference("users/" + uid).setValueAsync(Map.of("name", "Vendedor", "cuotas", year, "sales", year))
                    .get(60, TimeUnit.SECONDS);
            // updateChildrenAsync adds year 2090 to cuotasGlobal without replacing the other years
            // stored there.
            Firebase.getReference("cuotasGlobal").updateChildrenAsync(year).get(60, TimeUnit.SECONDS);
            // findUserById is null until the user's record arrives, hence the null check before
            // each lookup.
            Fx.waitFor("the user's quota and sales", 30000, () -> FirebaseGlobal.findUserById(uid) != null
                    && FirebaseGlobal.findUserById(uid).getCuotaForMonth(1, 2090) == 500
                    && FirebaseGlobal.findUserById(uid).getSaleForMonth(1, 2090) == 250);
            Fx.waitFor("the global quota", 30000, () -> FirebaseGlobal.getGlobalData().getCuotaForMonth(1, 2090) == 500);
        } finally {
            // Removes what the test wrote even when a wait fails; cuotasGlobal is cleared only for
            // year 2090.
            Firebase.getReference("users/" + uid).removeValueAsync().get(60, TimeUnit.SECONDS);
            Firebase.getReference("cuotasGlobal/2090").removeValueAsync().get(60, TimeUnit.SECONDS);
        }
    }
}
