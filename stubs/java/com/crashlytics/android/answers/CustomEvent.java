// Stand-in for the Crashlytics Answers custom event (hosted analytics); see Answers.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    final String name;

    public CustomEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}
