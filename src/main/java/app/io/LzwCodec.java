package app.io;

import android.support.v4.os.CancellationSignal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Provides LZW encoding and decoding */
public final class LzwCodec {

    // -------------------------------- LZW constants

    // Maximum code width in bits, width of a plain value and size of the hash table in bits
    private static final int BITS = 12;
    /**
     * Codes 0..255 stand for single bytes. Codes from 256 up to 4095 (the BITS limit) are
     * dictionary entries. Codes start 9 bits wide and grow to 12.
     */
    private static final int VALBITS = 8;
    private static final int HASHBITS = 14;

    private static final int NOT_FOUND = -1;
    /**
     * 0x7fff lies above every 12-bit code, so it cannot be mistaken for a real code.
     */
    private static final int EOF = 0x7fff;

    // -------------------------------- LZW data structures

    private int nextCode;           // Index used to insert new codes
    private int[] prefixCodes;      // Prefix table
    private int[] suffixChars;      // Suffix table
    private int[] hashTable;        // Hash table
    private int[] decodeStack;      // Decode stack
    private int codeSize;           // Current code size

    // -------------------------------- Input/Output state machines

    private int readBuffer;
    private int readBits;

    private int writeBuffer;
    private int writeBits;

    /** Compressor */
    private void compressData(InputStream a_input, OutputStream a_output, CancellationSignal a_cancelSignal) throws IOException {
        clearTable();

        int l_char;
        // The first byte becomes the initial prefix. Every later byte either extends the current
        // string or closes it.
        int l_prefix = a_input.read();
        int l_index;

        // Empty input produces empty output
        if (l_prefix == -1)
            return;

        // LZW compression routine
        while (true) {
            if (a_cancelSignal != null)
                a_cancelSignal.throwIfCanceled();

            if ((l_char = a_input.read()) == -1)
                break;

            // Probe hash table for a match
            l_index = ((l_prefix << 3) ^ l_char) & (2147483647 >> (31 - HASHBITS));

            if (hashTable[l_index] != NOT_FOUND) {
                if ((prefixCodes[hashTable[l_index]] != l_prefix) || (suffixChars[hashTable[l_index]] != l_char)) {
                    // On a collision only one alternative slot is tried, 8191 further on (mod
                    // 16384). If that slot also differs, the new entry is stored there and
                    // replaces what it held.
                    l_index = (l_index + (2147483647 >> (31 - (HASHBITS - 1)))) & (2147483647 >> (31 - HASHBITS));
                }
            }

            if ((hashTable[l_index] != NOT_FOUND)
                    && (prefixCodes[hashTable[l_index]] == l_prefix)
                    && (suffixChars[hashTable[l_index]] == l_char)) {
                // Match found for <l_prefix,l_char>
                l_prefix = hashTable[l_index];
            } else {
                // No match found; output old index, insert <l_prefix,l_char> into table
                writeCode(a_output, l_prefix);

                prefixCodes[nextCode] = l_prefix;
                suffixChars[nextCode] = l_char;
                hashTable[l_index] = nextCode++;

                // At 4096 codes the dictionary restarts. The decoder restarts at the same point,
                // which keeps both tables in step.
                if (nextCode > ((1 << BITS)-1)) {
                    clearTable();
                }

                // Change prefix to current character
                l_prefix = l_char;
            }
        }

        // Output any remaining bits
        writeCode(a_output, l_prefix);
        if (writeBits > 0) {
            // Leftover bits are left-aligned in a final byte. The reader then finds too few bits
            // for a full code, hits end of input and stops.
            a_output.write(writeBuffer << (8-writeBits));
        }
    }

    /** Decompressor */
    private void decompressData(InputStream a_input, OutputStream a_output, CancellationSignal a_cancelSignal) throws IOException {
        // Read first code from input
        int l_lastCode = readCode(a_input);
        if (l_lastCode == EOF) {
            return;
        }

        // Output first char representation
        int l_chr = writeString(a_output, l_lastCode);

        // Decode codes and write to output
        int l_code;
        while (true) {
            if (a_cancelSignal != null)
                a_cancelSignal.throwIfCanceled();

            if ((l_code = readCode(a_input)) == EOF)
                break;

            // Insert code (l_lastCode, char) into table
            if (l_code < nextCode) {
                // Pile char for l_code onto the stack
                l_chr = writeString(a_output, l_code);

                // Insert code into the table
                prefixCodes[nextCode] = l_lastCode;
                suffixChars[nextCode] = l_chr;
                nextCode++;
            } else if (l_code == nextCode) {
                // Code currently not in table
                // Insert code into the table
                prefixCodes[nextCode] = l_lastCode;
                suffixChars[nextCode] = l_chr;
                nextCode++;

                // Pile char for l_code onto the stack
                l_chr = writeString(a_output, l_code);
            } else {
                // We have an invalid l_code value
                throw new IOException("File is corrupted");
            }

            // Check to see if the table is full. If max code has been reached change
            // back to starting codes.
            if(nextCode > ((1 << BITS)-1)) {
                // Resetting nextCode alone is enough, because old entries are simply overwritten.
                nextCode = 1 << VALBITS;
            }

            l_lastCode = l_code;
        }
    }

    /** Reads the next code of codeSize bits from the input; returns EOF at the end of the input */
    private int readCode(InputStream a_input) throws IOException {
        // Set the code size so we know how many bits to read in
        switch(nextCode) {
            case 1 << VALBITS:
                codeSize = VALBITS+1;
                break;
            case 1 << (VALBITS+1):
                codeSize = VALBITS+2;
                break;
            case 1 << (VALBITS+2):
                codeSize = VALBITS+3;
                break;
            case 1 << (VALBITS+3):
                codeSize = VALBITS+4;
                break;
        }

        // Read bytes until enough bits for codeSize are buffered
        while(readBits < codeSize) {
            int l_byte = a_input.read();
            if(l_byte == -1) {
                return EOF;
            }

            readBuffer = (readBuffer << 8) | l_byte;
            readBits += 8;
        }

        readBits -= codeSize;
        // Only the low codeSize bits are taken. Older bits shifted beyond 32 are no longer needed.
        return (readBuffer >>> readBits) & (-1 >>> (32 - codeSize));
    }

    /**
     * Tables are allocated per file, so one instance can run files one after another but never
     * concurrently, since all state lives in fields.
     */
    private void resetState() {
        nextCode = (1 << VALBITS);
        codeSize = VALBITS+1;
        writeBits = readBits = 0;
        readBuffer = writeBuffer = 0;

        // Set up table
        prefixCodes = new int[(1 << BITS)];
        decodeStack = new int[(1 << BITS)];
        suffixChars = new int[(1 << BITS)];
        hashTable = new int[(1 << HASHBITS)];
    }

    /** Clears compressor hash table and sets nextCode to the first available code */
    private void clearTable() {
        for (int i=0,s=hashTable.length; i<s; i++)
            hashTable[i] = NOT_FOUND;
        nextCode = (1 << VALBITS);
    }

    /** Writes a_code value of length codeSize to a_output */
    private void writeCode(OutputStream a_output, int a_code) throws IOException {
        // Set the code size so we know how many bits to write out
        switch(nextCode) {
            case (1 << VALBITS)+1:
                codeSize = VALBITS+1;
                break;
            case (1 << (VALBITS+1))+1:
                codeSize = VALBITS+2;
                break;
            case (1 << (VALBITS+2))+1:
                codeSize = VALBITS+3;
                break;
            case (1 << (VALBITS+3))+1:
                codeSize = VALBITS+4;
                break;
        }

        // writeBuffer may overflow the int over time; this is harmless because bytes are written
        // as soon as 8 bits are present, and only the low bits are ever used.
        writeBuffer = (writeBuffer << codeSize)|a_code;
        writeBits += codeSize;

        // Check to see we have enough bits to write a byte
        while(writeBits >= 8) {
            writeBits -= 8;

            // Write a byte to the compressed file
            a_output.write(writeBuffer >>> writeBits);
        }
    }

    /** Expands the code through the decode stack and writes its characters to a_output. Returns first character */
    private int writeString(OutputStream a_output, int a_code) throws IOException {
        // Check to see if we are at a root node
        int i=0;
        // The prefix chain is walked back to a literal byte, so characters are pushed in reverse
        // and popped in order. A chain is at most 4096 long, which fits decodeStack.
        while (a_code >= (1 << VALBITS)) {
            decodeStack[i++] = suffixChars[a_code];
            a_code = prefixCodes[a_code];
        }

        decodeStack[i] = a_code;

        while (i >= 0) {
            a_output.write(decodeStack[i--]);
        }

        return a_code;
    }

    /**
     * Compress given file with LZW algorithm. Will also create new directories
     * and/or overwrite existing files.
     *
     * @param a_from source file name/path
     * @param a_to destination file name/path
     * @param a_cancelSignal optional signal for cancelling the operation
     */
    public void compressFile(String a_from, String a_to, CancellationSignal a_cancelSignal)
            throws IOException {
        processFile(a_from, a_to, a_cancelSignal, true);
    }

    /**
     * Decompress given file with LZW algorithm. Will also create new directories
     * and/or overwrite existing files.
     *
     * @param a_from compressed file name/path
     * @param a_to destination file name/path
     * @param a_cancelSignal optional signal for cancelling the operation
     */
    public void decompressFile(String a_from, String a_to, CancellationSignal a_cancelSignal)
            throws IOException {
        processFile(a_from, a_to, a_cancelSignal, false);
    }

    private void processFile(String a_from, String a_to, CancellationSignal a_cancelSignal, boolean a_compress)
            throws IOException {
        if (a_from == null || a_from.length() == 0) {
            throw new IllegalArgumentException("From is null or empty");
        } else if (a_to == null || a_to.length() == 0) {
            throw new IllegalArgumentException("To is null or empty");
        }

        File l_from = new File(a_from);
        // A missing source returns quietly and never creates or truncates the target.
        if (!l_from.exists()) return;
        File l_to = new File(a_to);

        InputStream l_input = null;
        OutputStream l_output = null;

        try {
            File l_parent = l_to.getParentFile();
            if (l_parent != null && !l_parent.exists()) l_parent.mkdirs();

            // Resetting before every file keeps bit buffers and tables from an earlier run out of
            // the new stream.
            resetState();
            l_input = new BufferedInputStream(new FileInputStream(l_from));
            l_output = new BufferedOutputStream(new FileOutputStream(l_to));

            if (a_compress) {
                compressData(l_input, l_output, a_cancelSignal);
            } else {
                decompressData(l_input, l_output, a_cancelSignal);
            }
            l_output.flush();
        } finally {
            if (l_input != null) try { l_input.close(); } catch (IOException e) { }
            if (l_output != null) try { l_output.close(); } catch (IOException e) { }
        }
    }


}
