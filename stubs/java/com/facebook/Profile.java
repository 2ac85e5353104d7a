// Stand-in for the Facebook SDK's Profile: the signed-in account's name.
package com.facebook;

public class Profile {

    private static Profile sCurrentProfile;

    private final String mName;

    public Profile(String name) {
        mName = name;
    }

    public static Profile getCurrentProfile() {
        return sCurrentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        sCurrentProfile = profile;
    }

    public String getName() {
        return mName;
    }
}
