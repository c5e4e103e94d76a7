/**
 * One entry of a body's contact list: links to the previous and next entries, with the contact and
 * the other body.
 */
public final class ContactLink {
    public Actor contact;
    public ContactLink prev;
    public ContactLink next;
    public Object[] other;
}
