package io.obrelia.eventstore.web;

import io.obrelia.eventstore.exception.EventStoreException;

import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * A refusal of the store answers the HTTP status of its error code, with the code in the ErrorCode
 * header; a request that is not valid answers 400 with its reasons.
 */
@RestControllerAdvice
public class ErrorHandler {

    @ExceptionHandler(EventStoreException.class)
    public ResponseEntity<String> refused(EventStoreException exception) {
        return ResponseEntity.status(exception.getErrorCode().getHttpCode())
                             .header("ErrorCode", exception.getErrorCode().getCode())
                             .body(exception.getMessage());
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<String> invalid(MethodArgumentNotValidException exception) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                             .body(exception.getBindingResult().getFieldErrors().stream()
                                            .map(FieldError::getDefaultMessage)
                                            .collect(Collectors.joining("\n")));
    }
}
