/*
 * Empty result type that carries no fields or behaviour of its own.
 */
package com.pelnono.entity;

public class ApnsAddActionResult {

}
