/*
 * Holds one gallery entry in read-only fields. No constructor or setter here assigns them, so they
 * keep Java defaults (null for id and the strings, 0 for viewNum and type) unless something fills
 * them reflectively.
 */
package api;

/**
 * One animation of the server's gallery; type 1 is the signed-in user's own.
 */
public class AnimationItem {

    private Long id;
    private String name;
    private String username;
    private String screenshot;
    private String ffxml;
    private String help;
    /**
     * A primitive long, so a missing count reads as 0, while id is a Long and can be null.
     */
    private long viewNum;
    private String createtime;
    private int type;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getScreenshot() {
        return screenshot;
    }

    public String getFfxml() {
        return ffxml;
    }

    public String getHelp() {
        return help;
    }

    public long getViewNum() {
        return viewNum;
    }

    public String getCreatetime() {
        return createtime;
    }

    public int getType() {
        return type;
    }
}
