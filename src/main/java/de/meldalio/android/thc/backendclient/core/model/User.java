package de.meldalio.android.thc.backendclient.core.model;

/**
 * Response body of a user creation. Only its presence is checked, none of its content is read.
 */
public class User {
}
