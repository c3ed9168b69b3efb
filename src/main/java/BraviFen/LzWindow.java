package BraviFen;

/**
 * LZ77 match finder and deflate driver. Up to 32K of history before strStart stays in a 64K
 * window. head and prev hold window positions as shorts, read with & 0xffff, where 0xffff means
 * none.
 */
public class LzWindow {

    public static final int INPUT_CHUNK_SIZE = 1000;

    // Window buffer
    public byte[] window;
    public int strStart;
    public int windowEnd;

    public byte[] input;
    public int inputPos;
    public int inputEnd;
    public long totalOut;

    public BlockEncoder trees;
    public BitBuffer pending;
    /**
     * 0 idle, 1 finishing, 2 finished, 3 flushing.
     */
    public int state;

    private int[] chainLengths = new int[6];
    public int maxChain = 80;
    public int maxMatch;
    public static int HASH_SIZE = 1 << 14;
    public int matchLength;
    public int matchStart;
    public short[] head;
    public short[] prev;

    /**
     * Creates a new compression engine.
     */
    public LzWindow() {
        // Chain search limits for levels 1 to 6.
        this.chainLengths[0] = 6;
        this.chainLengths[1] = 20;
        this.chainLengths[2] = 45;
        this.chainLengths[3] = 80;
        this.chainLengths[4] = 200;
        this.chainLengths[5] = 1000;

        this.trees = new BlockEncoder();
        this.pending = new BitBuffer();
        this.state = 0;
        this.totalOut = 0;

        this.window = new byte[65535];
        this.strStart = 0;
        this.windowEnd = 0;

        this.head = new short[HASH_SIZE];
        for (int i = 0; i < HASH_SIZE; i++) {
            this.head[i] = (short) -1;
        }

        this.prev = new short[65535];
        for (int i = 0; i < 65535; i++) {
            this.prev[i] = (short) -1;
        }

        this.reset();
    }

    /**
     * 14-bit hash of three bytes. Java precedence makes the shift counts 6 and 3, and signed bytes
     * set high bits before the mask.
     */
    private int hash(int value1, int value2, int value3) {
        return (value1 << 10 - 4 ^ value2 << 5 - 2 ^ value3) & 0x3fff;
    }

    /**
     * Puts strStart at the front of its chain; prev keeps the former head.
     */
    private void insertString(int value1, int value2, int value3, int strStart) {
        int strHash = hash(value1, value2, value3);
        short match = this.head[strHash];
        this.head[strHash] = (short) strStart;
        this.prev[strStart] = match;
    }

    /**
     * Rebases chains after the window moved down by slideAmount; links that would point before
     * index 0 become -1.
     */
    private void slideWindow(int slideAmount) {
        for (int i = 0; i < HASH_SIZE; i++) {
            int m = head[i] & 0xffff;
            if (m != 0xffff) {
                if (m < slideAmount) {
                    head[i] = -1;
                } else {
                    head[i] -= slideAmount;
                }
            }
        }
        for (int i = slideAmount; i < strStart; i++) {
            int m = prev[i] & 0xffff;
            if (m != 0xffff && m >= slideAmount) {
                prev[i - slideAmount] = (short) (m - slideAmount);
            } else {
                prev[i - slideAmount] = (short) -1;
            }
        }
    }

    /**
     * Resets the engine.
     */
    public void reset() {
        this.state = 0;
        this.totalOut = 0;
        this.pending.reset();
        this.trees.reset();

        this.strStart = 1;
        this.windowEnd = 1;

        for (int i = 0; i < HASH_SIZE; i++) {
            this.head[i] = (short) -1;
        }

        for (int i = 0; i < 65535; i++) {
            this.prev[i] = (short) -1;
        }
    }

    /**
     * Checks if the engine needs more input data.
     *
     * @return true if the engine needs more input data, false otherwise.
     */
    public boolean needsInput() {
        // Only true once input is consumed and no output waits, so callers must drain output
        // before feeding more.
        return (inputPos == inputEnd) && pending.isEmpty();
    }

    /**
     * Checks if the output is finished.
     *
     * @return true if the output is finished.
     */
    public boolean isFinished() {
        return this.state == 2 && pending.isEmpty();
    }

    /**
     * Checks if the internal buffer is empty.
     *
     * @return true if the internal buffer is empty.
     */
    public boolean isIdle() {
        return this.state == 0 && this.pending.isEmpty();
    }

    /**
     * Reads compressed bytes from the engine.
     *
     * @param buffer a <code>byte[]</code> where the compressed bytes should be stored.
     * @param offset the start offset in the buffer for storing the compressed bytes.
     * @param length the maximum number of compressed bytes to read.
     *
     * @return the actual number of compressed bytes read.
     */
    public int readOutput(byte[] buffer, int offset, int length) {
        int amount = pending.readBytes(buffer, offset, length);
        totalOut += amount;

        return amount;
    }

    /**
     * Visits at most maxChain candidates on the chain. The byte at the current best length is
     * checked first, since only a candidate matching there can beat it. matchLength must be set
     * before the call, and offset 1 searches from the next position.
     */
    private void findLongestMatch(int hashIndex, int offset) {
        int chainLength = this.maxChain;

        int curMatch = head[hashIndex] & 0xffff;
        int scan = strStart + offset;

        // Candidates more than 32768 bytes back are out of deflate's distance range.
        for (; curMatch != 0xffff && curMatch >= scan - 32768 && chainLength-- > 0; curMatch = prev[curMatch] & 0xffff) {
            if (window[curMatch + matchLength] == window[scan + matchLength]) {
                int j;
                for (j = 0; j < maxMatch && window[curMatch + j] == window[scan + j]; j++) {
                }

                if (j > matchLength) {
                    matchLength = j;
                    matchStart = curMatch;

                    if (j == maxMatch) {
                        // Good enough.
                        return;
                    }
                }
            }

            if (chainLength == 0) {
                // Chain exhausted.
                return;
            }
        }
    }

    /**
     * Set the compression level.
     * Use 1 for fastest compression time, 6 for best compression;
     * other values are clamped to that range.
     *
     * @param level The level.
     */
    public void setLevel(int level) {
        if (level < 1) {
            level = 1;
        }

        if (level > 6) {
            level = 6;
        }

        this.maxChain = this.chainLengths[level - 1];
    }

    /**
     * Lazy matching: a match at strStart yields to a longer one at strStart + 1. Returns true when
     * the block is full or the input is complete.
     */
    private boolean deflateLazy(boolean moreInput) {
        /* Find and emit the matches. */

        int hashHead;

        // Keeps 258 bytes of lookahead, so match scans and hashing never read past windowEnd.
        int lookAhead = windowEnd - 257 - 1;
        maxMatch = 258;

        while (strStart < lookAhead) {
            hashHead = hash(window[strStart], window[strStart + 1], window[strStart + 2]);

            /* Find the longest match at the current position. */
            matchLength = 0;
            if (head[hashHead] != -1) {
                findLongestMatch(hashHead, 0);
            }

            boolean blockFull;
            if (matchLength > 2) {
                int savedMatchLen = matchLength;

                /* Check for a better match at the next position. */
                hashHead = hash(window[strStart + 1], window[strStart + 2], window[strStart + 3]);
                if (head[hashHead] != -1) {
                    findLongestMatch(hashHead, 1);
                    if (savedMatchLen < matchLength) {
                        /* There is a better match at the next pos;
                         * emit the current byte as a literal.
                         */
                        insertString(window[strStart], window[strStart + 1], window[strStart + 2], strStart);
                        // After this literal, the code below emits the better match from the new
                        // position.
                        if (trees.tallyLiteral(window[strStart++] & 0xff)) {
                            return true;
                        }
                    }
                }

                insertString(window[strStart], window[strStart + 1], window[strStart + 2], strStart);
                blockFull = trees.tallyDistance(matchLength, strStart - matchStart);

                int nextStart = strStart + matchLength;
                strStart++;

                // On a full block, the positions inside the match are not hashed, and strStart
                // jumps past the match.
                if (blockFull) {
                    strStart = nextStart;
                    return true;
                }

                // Hash the remaining positions covered by the match.
                while (strStart < nextStart) {
                    // Same hash as hash(), inline.
                    hashHead = ((window[strStart] << 10 - 4) ^ (window[strStart + 1] << 5 - 2) ^ (window[strStart + 2])) & 0x3fff;
                    prev[strStart] = head[hashHead];
                    head[hashHead] = (short) strStart;
                    strStart++;
                }
            } else {
                /* No match found */
                hashHead = ((window[strStart] << 10 - 4) ^ (window[strStart + 1] << 5 - 2) ^ (window[strStart + 2])) & 0x3fff;
                prev[strStart] = head[hashHead];
                head[hashHead] = (short) strStart;
                blockFull = trees.tallyLiteral(window[strStart++] & 0xff);
            }

            if (blockFull) {
                return true;
            }
        }

        // More input may follow: keep the tail of the window for later matches.
        if (moreInput) {
            return false;
        }

        // Input is complete, deflate what is left in the window.
        deflateFast();

        return true;
    }

    /**
     * Runs only when the input is complete. maxMatch is cut to the bytes left, so matches stop at
     * windowEnd.
     */
    private void deflateFast() {
        while (strStart < windowEnd - 2) {
            int hashHead = hash(window[strStart], window[strStart + 1], window[strStart + 2]);
            matchLength = 0;

            if (head[hashHead] != -1) {
                maxMatch = (windowEnd - strStart < 258) ? windowEnd - strStart : 258;
                findLongestMatch(hashHead, 0);
            }

            insertString(window[strStart], window[strStart + 1], window[strStart + 2], strStart);

            boolean blockFull;
            if (matchLength >= 3) {
                blockFull = trees.tallyDistance(matchLength, strStart - matchStart);
                int nextStart = strStart + matchLength;
                strStart++;
                while (strStart < nextStart) {
                    // Only positions with three bytes left can be hashed.
                    if (strStart < windowEnd - 2) {
                        insertString(window[strStart], window[strStart + 1], window[strStart + 2], strStart);
                    }
                    strStart++;
                }
            } else {
                /* No match found */
                blockFull = trees.tallyLiteral(window[strStart++] & 0xff);
            }

            // If it's full.
            if (blockFull) {
                return;
            }
        }

        // Fewer than three bytes remain, so no hash is possible; they go out as literals.
        while (strStart < windowEnd) {
            if (trees.tallyLiteral(window[strStart++] & 0xff)) {
                return;
            }
        }
    }

    private void fillWindow() {
        // We haven't much free space, need to make some; the 32K before strStart stay for matches.
        if (windowEnd + inputEnd - inputPos >= 65535 && strStart > 32768) {
            // Example: strStart 40000 shifts everything down by 7232, so strStart becomes 32768.
            int sliding = strStart - 32768;
            System.arraycopy(this.window, sliding, this.window, 0, this.windowEnd - sliding);
            slideWindow(sliding);
            strStart -= sliding;
            windowEnd -= sliding;
        }
        // Only what fits is taken; the rest stays in input for a later call.
        int count = Math.min(this.inputEnd - this.inputPos, 65534 - this.windowEnd);
        // windowEnd stays at most 65534, one below the window length.
        System.arraycopy(this.input, this.inputPos, this.window, this.windowEnd, count);
        windowEnd += count;
        this.inputPos += count;
    }

    /**
     * Deflates internal buffer.
     *
     * @param output a <code>byte[]</code> where compressed data should be stored.
     * @param offset the start offset in the output for the compressed data.
     * @param length the maximum number of compressed bytes to output.
     *
     * @return the actual number of compressed bytes.
     *
     * @exception InternalException if an internal error occurs.
     */
    public int deflate(byte[] output, int offset, int length) throws InternalException {
        // Pending output is drained before any new compression, so blocks never interleave.
        if (!this.pending.isEmpty()) {
            return this.readOutput(output, offset, length);
        }

        if (this.inputPos < this.inputEnd) {
            fillWindow();
        }

        // Lazy matching needs at least 257 bytes ahead of strStart.
        if ((strStart + 257) <= windowEnd) {
            if (deflateLazy(true)) {
                this.trees.writeBlock(this.pending, false);
                this.trees.reset();

                return this.readOutput(output, offset, length);
            }
        }

        // Finishing or flushing waits until all input is in the window.
        if ((this.state == 1 || this.state == 3) && this.inputPos == this.inputEnd) {
            deflateLazy(false);

            // deflateLazy(false) stops early only on a full block. A non-final block then goes
            // out, and the next call continues.
            if (strStart != windowEnd) {
                trees.writeBlock(this.pending, false);
                trees.reset();

                return this.readOutput(output, offset, length);
            }

            trees.writeBlock(this.pending, this.state == 1);

            this.trees.reset();
            if (this.state == 1) {
                // Pads the final byte. A flush leaves partial bits in the bit buffer for the next
                // block.
                this.pending.flushBits();
                state = 2;
            } else {
                state = 0;
            }

            return this.readOutput(output, offset, length);
        }

        if (this.state == 2) {
            return this.readOutput(output, offset, length);
        }

        // 0 means more input is needed.
        return 0;
    }

    /**
     * Sets input data to be deflated.
     *
     * @param input a <code>byte[]</code> contains the data.
     */
    public void setInput(byte[] input) {
        setInputRange(input, 0, input.length);
    }

    /**
     * Sets input data range to be deflated.
     *
     * @param input a <code>byte[]</code>, contains the data.
     * @param offset the start offset to read data from input.
     * @param length the maximum number of bytes to read from input.
     */
    public void setInputRange(byte[] input, int offset, int length) {
        // The array is kept by reference, so its range must stay unchanged until it is consumed.
        this.input = input;
        this.inputPos = offset;
        this.inputEnd = offset + length;
    }

    /**
     * Marks the current input data as finishing.
     */
    public void setFinishing() {
        this.state = 1;
    }

    public void setFlushing() {
        this.state = 3;
    }

}
