/*
 * Holds one key and its display text taken from the options JSON.
 */
package qualevan.cordova.plugin;

public class OptionsObject{
    public String key;
    public String value;
}
