// Stand-in for the Crashlytics Answers search event (hosted analytics); see Answers.
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent<SearchEvent> {
    public SearchEvent putQuery(String query) {
        return put("query", query);
    }
}
