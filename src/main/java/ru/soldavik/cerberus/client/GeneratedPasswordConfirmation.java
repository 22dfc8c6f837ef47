/*
 * Gates submission on a generated password: generated() also clears any earlier acceptance, after
 * which submit is allowed only once accepted(true) is set; if nothing was generated, submit is
 * always allowed.
 */
package ru.soldavik.cerberus.client;

final class GeneratedPasswordConfirmation {
    private boolean generated;
    private boolean accepted;

    void generated() {
        generated = true;
        accepted = false;
    }

    void accepted(boolean accepted) {
        this.accepted = accepted;
    }

    boolean visible() {
        return generated;
    }

    boolean accepted() {
        return accepted;
    }

    boolean allowsSubmit() {
        return !generated || accepted;
    }
}
