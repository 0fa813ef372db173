package io.obrelia.eventstore.application.jpa;

import java.util.Date;

import javax.persistence.Embeddable;

/**
 * A role an application holds, until its end date when it has one.
 */
@Embeddable
public class ApplicationRole {
    private String role;
    private Date endDate;

    public ApplicationRole() {
    }

    public ApplicationRole(String role, Date endDate) {
        this.role = role;
        this.endDate = endDate;
    }

    public String getRole() {
        return role;
    }

    public Date getEndDate() {
        return endDate;
    }
}
