/*
 * Holds the fixed description of one settings row: the preference key, string resources for title
 * and description, and the default used when the key is unset.
 */
package app.result;

/**
 * One row of the settings list: the preference key it stores under, its title and description
 * (-1 for none) and the value the key has while nothing is stored.
 */
class SettingItem {
    final String key;
    final int titleRes;
    final int descRes;
    final Object defaultValue;

    SettingItem(String key, int titleRes, int descRes, Object defaultValue) {
        this.key = key;
        this.titleRes = titleRes;
        this.descRes = descRes;
        this.defaultValue = defaultValue;
    }
}
