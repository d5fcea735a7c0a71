package game;

import java.util.ArrayList;

/** The player's mail list; readers copy items while holding the mailbox as a lock. */
public final class Mailbox {
    /**
     * Read or replace items only while synchronized on the mailbox.
     */
    public final ArrayList<MailItem> items = new ArrayList<>();
}
