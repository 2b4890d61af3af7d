/** Stand-in for the Sinch verification SDK: the code given is wrong. */
package com.sinch.verification;

public class IncorrectCodeException extends Exception {
}
