/*
 * Maps the text after a bridge URL's prefix to a JsCommand, which may be empty.
 */
package com.ixdenor.bridge;

public interface CommandResolver {
    JsCommand findCommand(String str);
}
