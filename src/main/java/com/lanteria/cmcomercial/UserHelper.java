/*
 * Copies a user's display name, email and uid into a new UserSpawn as its name, email and id.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.users.UserSpawn;
import com.lanteria.material.utils.User;

public class UserHelper {
    
    public static UserSpawn getUserSpawn(User user) {
        UserSpawn spawn = new UserSpawn();
        spawn.setName(user.getDisplayName());
        spawn.setEmail(user.getEmail());
        spawn.setId(user.getUid());
        return spawn;
    }

}
