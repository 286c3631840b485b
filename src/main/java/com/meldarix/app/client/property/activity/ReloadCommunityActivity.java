/*
 * Declares an empty class with no fields or methods.
 */
package com.meldarix.app.client.property.activity;

public class ReloadCommunityActivity {
}
