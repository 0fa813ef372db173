/*
 * Carries one batch of JSON event messages to append. The annotations require a non-empty list,
 * and the nested Spring validator adds rules that span several messages.
 */
package io.obrelia.eventstore.web;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;

public class AppendEventMessagesRequest {
    @Size(min=1, message = "'messages' field cannot be empty")
    @NotNull(message = "'messages' field cannot be missing")
    List<JsonNode> messages;

    /**
     * Rejects a batch whose non-empty aggregateId values differ, and any message that has an
     * aggregateId but no aggregateSequenceNumber; messages without an aggregateId are not
     * constrained.
     */
    static class Validator implements org.springframework.validation.Validator {

        @Override
        public boolean supports(Class<?> clazz) {
            return AppendEventMessagesRequest.class.equals(clazz);
        }

        @Override
        public void validate(Object target, Errors errors) {
            AppendEventMessagesRequest request = (AppendEventMessagesRequest)target;
            if (request.messages != null) {
                // A missing field reads as empty text through path, so the length filter drops
                // messages without an aggregateId; for example ids "a", "a" and missing give the
                // set {"a"} and pass.
                Set<String> aggregateIds = request.messages.stream().map(m -> m.path("aggregateId").asText()).filter(s -> s.length() > 0).collect(Collectors.toSet());
                if( aggregateIds.size() > 1){
                    errors.rejectValue("messages", null, "all events must belong to single aggregate in a single POST request");
                }
                for( JsonNode message: request.messages){
                    if(! StringUtils.isEmpty(message.path("aggregateId").asText())) {
                        // A missing aggregateSequenceNumber reads as empty text here, so it is
                        // rejected; one error is added for each such message.
                        if("".equals(message.path("aggregateSequenceNumber").asText())){
                            errors.rejectValue("messages", null, "event with aggregateId must provide also a sequenceNumber");
                        }
                    }
                }

            }
        }
    }



    public List<JsonNode> getMessages() {
        return messages;
    }

    public void setMessages(List<JsonNode> messages) {
        this.messages = messages;
    }
}
