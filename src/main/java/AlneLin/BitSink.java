package AlneLin;

/**
 * Receives codes bit by bit; only the low count bits of bits are meaningful.
 */
interface BitSink {
    void write(int bits, int count);
}
