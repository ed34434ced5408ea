// Stand-in for the viewability bridge SDK's JavaScript call: a function name and its argument.
package com.ixdenor.bridge;

final class JsCommand {
    static final JsCommand EMPTY = new JsCommand("", "");
    final String functionName;
    final String argument;

    JsCommand(String functionName, String argument) {
        this.functionName = functionName;
        this.argument = argument;
    }

    boolean isEmpty() {
        return functionName.length() == 0;
    }
}
