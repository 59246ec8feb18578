package q3;

/**
 * Stand-in for the User Messaging Platform's FormError: a code and a message.
 */
public final class e_2 {

    static final int UNAVAILABLE = 2;

    private final int code;
    private final String message;

    e_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int a() {
        return code;
    }

    public String b() {
        return message;
    }
}
