package com.teldatro.module.shared;

/**
 * The caller of a request: its user and its client. {@link #getOrCreate()} gives the holder of the
 * current thread's session.
 */
public interface Session {

    Integer getIsAgency();

    int isAccountUser();

    Integer getUserId();

    String getUserName();

    Integer getGroupId();

    ClientInfo clientInfo();

    String backendToken();

    boolean isMcp();

    static Holder getOrCreate() {
        return Holder.INSTANCE;
    }

    /**
     * Per-thread holder of the session.
     */
    final class Holder {

        private static final Holder INSTANCE = new Holder();

        private final ThreadLocal<Session> session = new ThreadLocal<>();

        private Holder() {
        }

        public Session get() {
            return session.get();
        }

        public void set(Session value) {
            session.set(value);
        }

        public void remove() {
            session.remove();
        }
    }
}
