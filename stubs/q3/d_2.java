package q3;

/**
 * Stand-in for the User Messaging Platform's ConsentRequestParameters and its builder.
 */
public final class d_2 {

    public final boolean underAgeOfConsent;

    d_2(boolean underAgeOfConsent) {
        this.underAgeOfConsent = underAgeOfConsent;
    }

    public static final class a_2 {
        private boolean underAgeOfConsent;

        /** Tags the user as under the age of consent. */
        public a_2 b(boolean underAgeOfConsent) {
            this.underAgeOfConsent = underAgeOfConsent;
            return this;
        }

        public d_2 a() {
            return new d_2(underAgeOfConsent);
        }
    }
}
