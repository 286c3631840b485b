/*
 * Declares an empty class with no fields or methods.
 */
package com.meldarix.app.client.property.easemob;

public class FriendsManager {
}
