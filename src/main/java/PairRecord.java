/**
 * One buffered pair of proxy ids, kept in PairTable until the next flush.
 */
public final class PairRecord {
    public int first;
    public int second;
}
