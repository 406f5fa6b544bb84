/*
 * The constants' names act as string keys: SHARED_PREFERENCES names the preferences file and
 * FIREBASE_TOKEN the saved token.
 */
package app.lorvetra.melker.utils;

public enum KeyWords {
    SHARED_PREFERENCES, TOKEN, COOKIE, FIREBASE_TOKEN, URL, MAIN_CAT, SUB_CAT, SUB_ID, IMAGE_LINK, NAME, BADGE_CART, JSON_CATEGORIES, SEARCH_HISTORY
}
