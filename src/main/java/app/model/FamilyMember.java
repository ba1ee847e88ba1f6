package app.model;

/**
 * One row of the family plan member list: the owner (the current user) or an invited member with
 * their user id (also the id of their photo), name, e-mail and invitation status text.
 */
public class FamilyMember {

    public final boolean owner;
    public final String uid;
    public final String name;
    public final String email;
    public final String status;

    public FamilyMember(boolean owner, String uid, String name, String email, String status) {
        this.owner = owner;
        this.uid = uid;
        this.name = name;
        this.email = email;
        this.status = status;
    }

    public boolean isOwner() {
        return owner;
    }

    public String getUid() {
        return uid;
    }

    public String getPhotoId() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getStatus() {
        return status;
    }

    /** The e-mail followed by the status; the status alone when there is no e-mail. */
    public String getSubtitle() {
        if (email == null) return status;
        return status == null ? email : email + " · " + status;
    }

    /** The first letter of the name, else of the e-mail, upper-cased. */
    public String getLetter() {
        String source = name != null && !name.isEmpty() ? name : email;
        return source == null || source.isEmpty() ? "" : source.substring(0, 1).toUpperCase();
    }
}
