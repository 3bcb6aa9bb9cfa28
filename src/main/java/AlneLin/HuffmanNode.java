package AlneLin;

/**
 * A node of a Huffman tree: a leaf holds a symbol, an internal node joins two subtrees and sums
 * their frequencies.
 */
class HuffmanNode {
    int symbol = -1;
    int freq;
    private HuffmanNode left = null;
    private HuffmanNode right = null;

    public HuffmanNode(int symbol, int freq) {
        this.symbol = symbol;
        this.freq = freq;
    }

    public HuffmanNode(HuffmanNode a, HuffmanNode b) {
        left = a;
        right = b;
        freq = a.freq + b.freq;
    }

    /**
     * Stores each leaf's depth as the code length of its symbol.
     */
    public void fillCodes(byte[] lengths, int depth) {
        if (left == null) {
            lengths[symbol] = (byte) depth;
        } else {
            left.fillCodes(lengths, depth + 1);
            right.fillCodes(lengths, depth + 1);
        }
    }
}
