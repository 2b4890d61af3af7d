/** Stand-in for the Sinch verification SDK: the code could not be intercepted. */
package com.sinch.verification;

public class CodeInterceptionException extends Exception {
}
