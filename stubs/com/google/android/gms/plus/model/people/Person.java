/*
 * Stand-in for Google Play services' Plus person model (play-services-plus, not served here):
 * the members the social network service reads from a profile.
 */
package com.google.android.gms.plus.model.people;

import java.util.List;

public interface Person {

    final class Gender {
        public static final int MALE = 0;
        public static final int FEMALE = 1;
        public static final int OTHER = 2;

        private Gender() {
        }
    }

    interface Image {
        String getUrl();
    }

    interface PlacesLived {
        boolean hasPrimary();

        String getValue();
    }

    String getId();

    String getDisplayName();

    String getNickname();

    String getAboutMe();

    Image getImage();

    String getBirthday();

    boolean hasGender();

    int getGender();

    boolean hasPlacesLived();

    List<PlacesLived> getPlacesLived();
}
