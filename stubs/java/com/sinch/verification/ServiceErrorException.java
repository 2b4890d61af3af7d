/** Stand-in for the Sinch verification SDK: the verification service failed. */
package com.sinch.verification;

public class ServiceErrorException extends Exception {
}
