/*
 * Converts applications between the internal gRPC message and the JPA entity, copying name,
 * description, hashed token and roles. Each role's end date goes from epoch milliseconds to a Date
 * and back, with 0 standing for no end date.
 */
package io.obrelia.eventstore.grpc.util;

import io.obrelia.eventstore.application.jpa.Application;
import io.obrelia.eventstore.application.jpa.ApplicationRole;
import io.obrelia.eventstore.grpc.internal.Action;

import java.util.Date;

public class ProtoConverter {
    public static Application createJpaApplication(io.obrelia.eventstore.grpc.internal.Application application) {
        ApplicationRole[] roles = new ApplicationRole[application.getRolesCount()];
        for( int i = 0 ; i < application.getRolesCount() ; i++) {
            io.obrelia.eventstore.grpc.internal.ApplicationRole role = application.getRoles(i);
            // An end date of 0 or below becomes null, meaning the role does not expire.
            roles[i] = new ApplicationRole(role.getName(), role.getEndDate() > 0 ? new Date(role.getEndDate()) : null);
        }
        return new Application(application.getName(), application.getDescription(), application.getHashedToken(), roles);
    }
    public static io.obrelia.eventstore.grpc.internal.Application createApplication(Application app, Action action) {

        io.obrelia.eventstore.grpc.internal.Application.Builder builder = io.obrelia.eventstore.grpc.internal.Application.newBuilder().setName(app.getName()).setAction(action);
        // The builder setters are skipped for null values, so a null description or token stays
        // unset in the message.
        if( app.getDescription() != null) builder.setDescription(app.getDescription());
        if( app.getHashedToken() != null) builder.setHashedToken(app.getHashedToken());
        // A null end date is written as 0, so it converts back to null on the way in.
        app.getRoles().forEach(role -> builder.addRoles(io.obrelia.eventstore.grpc.internal.ApplicationRole.newBuilder().setName(role.getRole()).setEndDate(role.getEndDate() != null ? role.getEndDate().getTime() : 0).build()));
        return builder.build();
    }
}
