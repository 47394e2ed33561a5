/*
 * A checked exception for refused links, with or without a cause.
 */
package com.jetbrains.codeWithMe.certs;

/**
 * A link that is refused; the message says why.
 */
public class InvalidLinkException extends Exception {

  public InvalidLinkException(String message) {
    super(message);
  }

  public InvalidLinkException(String message, Throwable cause) {
    super(message, cause);
  }
}
