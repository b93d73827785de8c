package de.meldalio.android.thc.backendclient.core.model;

import java.io.IOException;

/**
 * A call failed because no JWT could be had for it.
 */
public class JwtTokenRequestException extends IOException {
}
