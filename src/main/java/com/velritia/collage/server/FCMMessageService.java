/*
 * Declares an empty public class with no fields or methods.
 */
package com.velritia.collage.server;

public class FCMMessageService {

}
