package raltetia.minimob.com.model;

/**
 * A conversion range sent to the web wall as Gson JSON, so the field names are the keys the
 * server reads.
 */
public class RatioRange {

    private Number from;
    private Number to;
    private Number value;

    public RatioRange(Number from, Number to, Number value) {
        this.from = from;
        this.to = to;
        this.value = value;
    }
}
