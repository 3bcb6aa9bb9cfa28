package AlneLin;

class HuffmanCoder {

    public byte maxCodeLength = 15;
    private static final int SIZE_PAD = 100;

    public short[] frequencies;
    public short[] codes;
    public byte[] lengths;
    private BitSink sink=null;

    // Bit-reversed value of every 4-bit nibble
    private static byte[] REVERSE_NIBBLE=null;

    static {
        REVERSE_NIBBLE = new byte[1<<4];
        REVERSE_NIBBLE[0] = 0;
        REVERSE_NIBBLE[1] = 8;
        REVERSE_NIBBLE[2] = 4;
        REVERSE_NIBBLE[3] = 12;
        for (int i=0; i<4; i++) {
            REVERSE_NIBBLE[i +4] = (byte) ((REVERSE_NIBBLE[i] + 2) & 0xf);
            REVERSE_NIBBLE[i +8] = (byte) ((REVERSE_NIBBLE[i] + 1) & 0xf);
            REVERSE_NIBBLE[i+12] = (byte) ((REVERSE_NIBBLE[i] + 3) & 0xf);
        }
    }

    public static short reverseBits(int num) throws RuntimeException {
        return (short) ((REVERSE_NIBBLE[num & 0xf] << 12)
                | (REVERSE_NIBBLE[(num >> 4) & 0xf] << 8)
                | (REVERSE_NIBBLE[(num >> 8) & 0xf] <<4)
                | (REVERSE_NIBBLE[num >> 12] & 0xf));
        // Since all numbers are converted to 16 bits, return a short instead
    }

    
    public HuffmanCoder(int size, int maxLength) {
        maxCodeLength = (byte) maxLength;

        // Initialize the arrays
        frequencies = new short[size];
        codes = new short[size];
        lengths = new byte[size];

        for (int i = 0; i < size; i++) {
            frequencies[i] = 0;
            codes[i] = 0;
            lengths[i] = 0;
        }
    }

    public void buildLengths() throws CodecException {
        try {
            
            buildTree(frequencies).fillCodes(lengths,0);


            short[] counts = countLengths(lengths);
            assignCodes(lengths, counts);

        } catch (CodecException ce) {
            if (ce.getCode() == 132) {
                // Our request failed because the tree could not be built.
                fixEmptyTable();
            }
            else {
                // It was some other random issue.
                throw ce;
            }
        }
    }

    public void setOutput(BitSink out){
        sink=out;
    }

    public void emitCode(int symbol){
        sink.write(codes[symbol],lengths[symbol]);
    }

    
    public int usedLength() {
        int i = lengths.length - 1;
        
        while (lengths[i] == 0 && i > 0) {
            i--;
        }

        return i+1;
    }
    
    private HuffmanNode buildTree(short[] freqs) throws CodecException {

        // Load the frequency table into a node heap

        NodeHeap heap = new NodeHeap(freqs,freqs.length);
        
        // Now, keep removing the two lowest nodes until the tree is created
        while (heap.size > 1) {
            HuffmanNode n1 = heap.poll();
            HuffmanNode n2 = heap.poll();

            heap.add(new HuffmanNode(n1, n2));
        }

        return heap.poll();
    }
    
    private void limitLengths(byte[] lengths, short[] counts, int over) throws CodecException {
        int maxBits=maxCodeLength;
        // Traverse from maximum length to the smallest
        for (int i = maxBits - 1; ; i--) {
            // if there are no items at this number of bits, continue
            if (counts[i] == 0) {
                continue;
            }

            // Move the overflow down one.
            do {
                counts[i]--;
                counts[i + 1]++;

                // Determine how the free space decreases.
                over -= 1 << (maxBits - i);

                i++;
            } while (over > 0 && i < maxBits);

            // Overflow remains: continue with the shorter lengths
            if (over > 0) {
                continue;
            }

            // Move some values to the maximum length if they are uneven
            if (over < 0) {
                counts[maxBits] += (short) (over / 2);
                counts[maxBits - 1] -= (short) (over / 2);
            }


            try {
                // Now that our number of items by length has changed, build a table.
                NodeHeap nh = new NodeHeap(frequencies,frequencies.length);

                // Apply the numbers of bits to each of the objects.
                i = maxBits;
                while (i >= 1) {
                    int n = 0;
                    while (n < counts[i]) {
                        int place = nh.poll().symbol;
                        lengths[place] = (byte) i;
                        n++;
                    }
                    i--;
                }

                // Finished.
                return;

            } catch (CodecException ce) {
                if (ce.getCode() == 132) {
                    // Would not be able to construct the heap.
                    throw new CodecException(199, "Unexpected trivial heap.");
                }
                else {
                    throw ce;
                }
            }
        }
    }
    
    private int computeKraft(byte[] overLengthCounts) throws CodecException {

        int over = 0;
        int w = 0;
        int i;


        // Increase the length above the maximum
        i = maxCodeLength + SIZE_PAD - 1;

        // Accumulate the extra bits up to the maximum limit, and shift them down one
        while (i >= maxCodeLength + 1) {
            // Take the value, and add into overflow
            if ((w % 2) != 0) {
                throw new CodecException(199, "Uneven overflow.");
            }

            int val = w / 2; // can't use w >> 1 in Java. Loses negative one
            over += val + overLengthCounts[i];
            w = val + overLengthCounts[i];
            i--;
        }

        return over;
    }
    
    /*
     *   Counts how many codes there are of each length.
     *   Lengths above the maximum are clamped to it and the
     *   resulting overflow is redistributed.
     **/
    private short[] countLengths(byte[] lengths) throws CodecException {


        int w = 0;

        byte[] overLengthCounts = new byte[maxCodeLength + SIZE_PAD];
        for (w = 0; w < overLengthCounts.length; w++) {
            overLengthCounts[w] = 0;
        }

        boolean overSubscribed = false;

        short[] counts = new short[maxCodeLength + 1];

        // Zero the number of items per length
        for (w = 0; w <= maxCodeLength; w++) {
            counts[w] = 0;
        }

        for (w = 0; w < lengths.length; w++) {
            if (lengths[w] > maxCodeLength) {
                overLengthCounts[lengths[w]]++;
                lengths[w] = maxCodeLength;

                // Set a flag so that we know that oversubscription has occurred
                overSubscribed = true;
            }

            counts[lengths[w]]++;
        }


        // Do we need to fix the counts?
        if (overSubscribed) {
            int over = computeKraft(overLengthCounts);

            // Redistribute overflow to lengths that dripped
            limitLengths(lengths, counts, over);
        }

        return counts;

    }
    
    private void assignCodes(byte[] lengths, short[] counts) throws CodecException {

        int curr = 0;
        counts[0] = 0;

        // Set the initial code for every length
        int[] startCode = new int[maxCodeLength + 1];

        for (int i = 1; i <= maxCodeLength; i++) {
            // Start the count at the previous length.
            startCode[i] = curr;
            curr = curr + (counts[i] << (16 - i));
        }

        if (curr != (1 << 16)) {
            throw new CodecException(199, "Codes do not add up");
        }

        // Assign to the objects their corresponding codes

        // Now generate code based on the length
        for (int i = 0; i < lengths.length; i++) {
            if (lengths[i] != 0) {
                codes[i] = reverseBits(startCode[lengths[i]]);

                // increment the codes that are already used
                startCode[lengths[i]] += 1 << (16 - lengths[i]);
            }
        }
    }

    private void fixEmptyTable() {
        int i = 0;
        

        while (i < frequencies.length && frequencies[i] == 0)
            i = i + 1;

        if (i!=frequencies.length)
            lengths[i] = 1;
    }
}
