package AlneLin;

import java.util.PriorityQueue;

/**
 * A heap of Huffman nodes, lowest frequency first, loaded with one leaf per used symbol.
 */
class NodeHeap {
    int size = 0;
    private final PriorityQueue<HuffmanNode> queue =
            new PriorityQueue<>((a, b) -> Integer.compare(a.freq, b.freq));

    /**
     * Throws code 132 when fewer than two of the first n frequencies are non-zero, as no tree
     * can then be built.
     */
    public NodeHeap(short[] freqs, int n) throws CodecException {
        for (int i = 0; i < n; i++) {
            if (freqs[i] != 0) {
                add(new HuffmanNode(i, freqs[i]));
            }
        }
        if (size < 2) {
            throw new CodecException(132, "Fewer than two symbols are used.");
        }
    }

    public HuffmanNode poll() {
        HuffmanNode n = queue.poll();
        if (n != null) {
            size--;
        }
        return n;
    }

    public void add(HuffmanNode n) {
        queue.add(n);
        size++;
    }
}
