package raltetia.minimob.com.model;

/**
 * People on one level of the user's invite network.
 */
public class MultilevelData {

    /** The level, from 1. */
    public int id;

    public int persons;

    public int getPersons() {
        return persons;
    }
}
