/*
 * Declares an empty helper class with no members.
 */
package co.vallemex.tiniroom.helper;

public class SocialHelper {
}
