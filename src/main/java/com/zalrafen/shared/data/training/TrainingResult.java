/*
 * Outer response for a training query: a message, a result string and content holding the
 * workouts. toString prints all three for logging.
 */
package com.zalrafen.shared.data.training;

import com.zalrafen.shared.utils.SimpleGSON;

public class TrainingResult {

    @SimpleGSON.NameOverride("message") public String message;
    @SimpleGSON.NameOverride("content") public TrainingResultContent content;
    /**
     * No NameOverride, unlike the two fields above.
     */
    public String result;

    public TrainingResultContent getContent() {
        return content;
    }

    public String getMessage() {
        return message;
    }

    public String getResult() {
        return result;
    }

    public void setContent(TrainingResultContent content) {
        this.content = content;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The content is printed through TrainingResultContent.toString.
        sb.append("TrainingResult [content = ").append(content)
                .append(", message = ").append(message)
                .append(", result = ").append(result)
                .append("]");
        return sb.toString();
    }
}
