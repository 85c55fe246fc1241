package com.lornera.android.secure;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Secure channel based on a pre-shared secret: ECC public key and salt exchange,
 * then AES128-CBC encrypted records protected by a truncated HMAC-SHA256.
 */
public class Secure {
    // max payload len for 1 record
    private static final int SECURE_MAX_RECORD_SIZE = 1024;
    /**
     * Only the first 10 bytes of each 32-byte HMAC-SHA256 are sent and compared.
     */
    private static final int TRUNCATED_HMAC_LEN = 10;

    
    final private byte[] _secret;
    private boolean _server;
    
    private SecureState _state;
    private byte[] _salt;
    private ECCKeyPair _keyPair;
    private byte [] _encryptionKey;
    private static final int RAND_ITERATIONS = 15;
    
    private ByteBuffer _workBuf;
    
    /**
     * Receive-side state. raw gathers bytes until raw_additional_expected reaches 0, then yields
     * either the peer's key and salt or one whole record.
     */
    private static class RxInfo {
        int sequenceNum;
        HMAC_SHA256_CTX hmac_ctx;
        
        // accumulates raw incoming data
        ByteBuffer raw;
        // expect this many more raw bytes to be consumed
        // before we can transition to a new state
        int raw_additional_expected;    
        
        // length of the record currently being received
        int cur_record_len;
        
        // unwrapped user data by aes128_cbc_pkcs7_update() goes here
        ByteBuffer unwrapped;
        
        AES128_CBC_PKCS7_CTX decrypt_ctx;
        
        RxInfo() {
            // Sized for one largest record: 2 length bytes, 1024 ciphertext bytes and the 10-byte
            // HMAC. The 80-byte handshake also fits.
            raw = ByteBuffer.allocate(SECURE_MAX_RECORD_SIZE + 2 + TRUNCATED_HMAC_LEN);
            unwrapped = ByteBuffer.allocate(SECURE_MAX_RECORD_SIZE);
        }
    }
    
    private static class TxInfo {
        ByteBuffer wrapped;
        AES128_CBC_PKCS7_CTX encrypt_ctx;
        HMAC_SHA256_CTX hmac_ctx;
        int sequenceNum;
        
        TxInfo() {
            sequenceNum = 0;
            wrapped = ByteBuffer.allocate(SECURE_MAX_RECORD_SIZE + TRUNCATED_HMAC_LEN + 2);
        }
    }
    
    private RxInfo _peerToUs;
    private TxInfo _usToPeer;
    
    static void log_hex(String label, byte [] d, int len) {
        Log.i("Rhombus", label);
        Log.i("Rhombus", "\n"+HexAsciiString.dump(d, 0, len, 16));
    }
    
    /**
     * Client order is SEND_PUBLIC_KEY_AND_SALT, WANT_PUBLIC_KEY_AND_SALT, HANDSHAKE_DONE; server
     * order is WANT_PUBLIC_KEY_AND_SALT, SEND_PUBLIC_KEY_AND_SALT, HANDSHAKE_DONE. FATAL is never
     * left.
     */
    enum SecureState {
        // our public key and salt are waiting to be sent
        SEND_PUBLIC_KEY_AND_SALT,
        
        // waiting for the peer's public key and salt
        WANT_PUBLIC_KEY_AND_SALT,
        
        // you can unwrap/wrap data from/for the application
        HANDSHAKE_DONE,
        
        FATAL
    }
    
    /**
     * Constructor for Secure "state machine" context. Once you create this,
     * you call init(). Then you call wrap
     * @param secret your pre-shared secret you pre-configured into a server
     * and client. must match precisely between client and server.
     */
    public Secure(boolean server, byte [] secret) {
        // The secret must be exactly 16 bytes. It is copied, so later changes to the caller's
        // array have no effect.
        if (secret == null || (secret != null && secret.length != 16)) {
            throw new IllegalArgumentException("secret is invalid size");
        }
        
        _secret = new byte[16];
        _salt = new byte[16];
        
        // for wrap and unwrap operations: seq num, record len and payload
        _workBuf = ByteBuffer.allocate(SECURE_MAX_RECORD_SIZE + 4 + 2);
        // The sequence number and length are written big-endian, and the receiver reads the length
        // with raw's default big-endian order.
        _workBuf.order(ByteOrder.BIG_ENDIAN);
        
        _peerToUs = new RxInfo();
        _usToPeer = new TxInfo();
        
        // copy it from caller
        System.arraycopy(secret, 0, _secret, 0, 16);
        
        _server = server;
    }
    
    /**
     * This is how Secure gets the ball rolling. Server and client IDENTICALLY do this,
     * each feeding their work output into the next call to wrap or unwrap. Once we
     * call this, the state machine is updated accordingly
     */
    public boolean init() throws Exception {
        // generate ECC keys
        
        _keyPair = ECC.generate_key_pair(ECC_Curves.ECC_SECP256R1);
        if (_keyPair == null) {
            Log.e("Rhombus", "Failure generating ECC key pair");
            return false;
        }
      
        Crypto.generate_random_number(_salt, RAND_ITERATIONS);
        
        Log.i("Rhombus", String.format("ECC pubkey size is %d and AES128 block size is %d",
                ECC_Constants.SECP256R1_PUBLIC_KEY_SIZE, CryptoConstants.AES128_BLOCK_SIZE));
                
        if (_server) {
            _state = SecureState.WANT_PUBLIC_KEY_AND_SALT;
            // peer's public key plus its salt
            _peerToUs.raw_additional_expected = 64 + 16;
        } else {
            // The client speaks first. Its key and salt are queued here so the first getWrapped
            // sends them, while the server waits for the client's 80 bytes.
            _usToPeer.wrapped.put(_keyPair.getPublic());
            _usToPeer.wrapped.put(_salt);
            _state = SecureState.SEND_PUBLIC_KEY_AND_SALT;
        }
        
        return true;
    }
    
    /**
     * So you call this to encrypt some data from the application. 
     * Because the encryption could be a combination of initial public key/salt
     * exchange AND consumption of the actual application data, you call 
     * getWrapped/getWrappedCountAvail immediately after calling wrap
     */
    public SecureStatusEnum wrap(ByteBuffer dataIn) {
        SecureStatusEnum ret=SecureStatusEnum.SECURE_ERROR_NONE;
        
        switch (_state) {
        case FATAL:
            Log.e("Rhombus", "Already in FATAL state from previous error. Discard this context!");
            return SecureStatusEnum.SECURE_ERROR_FATAL;
        
        case SEND_PUBLIC_KEY_AND_SALT:
            // shouldn't call this!
            Log.i("Rhombus", "SEND_PUBLIC_KEY_AND_SALT");
            // The caller should drain the queued key and salt with getWrapped first.
            ret = SecureStatusEnum.SECURE_ERROR_NEED_WRITE;
            break;
            
        case WANT_PUBLIC_KEY_AND_SALT:
            // shouldn't call this, the peer's public key and salt are still expected
            Log.i("Rhombus", "WANT_PUBLIC_KEY_AND_SALT");
            ret = SecureStatusEnum.SECURE_ERROR_NEED_UNWRAP;
            break;
            
        case HANDSHAKE_DONE:
        {
            // make sure getWrapped() has been called
            if (_usToPeer.wrapped.position() > 0) {
                // Only one record is queued at a time. wrapped holds exactly 2 + 1024 + 10 bytes,
                // the largest record, so a second record could not fit.
                ret = SecureStatusEnum.SECURE_ERROR_NEED_WRITE;
                break;
            }
            
            // we can wrap stuff!
            
            if (dataIn.remaining() > 0) {
                // A record carries at most 1024 bytes, so longer input is split over several wrap
                // calls, each after getWrapped has drained the last. dataIn must be backed by an
                // accessible array, since its bytes are read through array().
                int cur_record_len = (dataIn.remaining() < SECURE_MAX_RECORD_SIZE) ? dataIn.remaining() : SECURE_MAX_RECORD_SIZE;
                
                _workBuf.clear();
                _workBuf.putInt(_usToPeer.sequenceNum);
                _workBuf.putShort((short)(cur_record_len & 0xFFFF));

                // need to encrypt this!
                // so put it into our working buffer, pad if necessary, then encrypt it
                // by passing that working buffer to the encrpyt function
                short padding = (short)(cur_record_len & (CryptoConstants.AES128_BLOCK_SIZE - 1));
                if (padding > 0) {
                    padding = (short)(CryptoConstants.AES128_BLOCK_SIZE - padding);
                }
                
                // add the user data to working buffer
                _workBuf.put(dataIn.array(), dataIn.arrayOffset() + dataIn.position(),
                        cur_record_len);
                
                if (padding > 0) {
                    byte [] padData = new byte[padding];
                    Crypto.generate_random_number(padData, RAND_ITERATIONS);
                    _workBuf.put(padData);
                }
                
                // Encryption starts at offset 6, past the 4-byte sequence number and the 2-byte
                // length.
                byte[] cipherText = Crypto.aes128_cbc_pkcs7_update(_usToPeer.encrypt_ctx, _workBuf.array(), 
                        2+4, cur_record_len+padding);
                if (cipherText == null) {
                    Log.i("Rhombus", String.format("Failed to encrypt %d bytes", cur_record_len+padding));
                    ret = SecureStatusEnum.SECURE_ERROR_FATAL;
                    _state = SecureState.FATAL;
                    break;
                }
                
                _usToPeer.wrapped.putShort((short)(cur_record_len & 0xFFFF));
                _usToPeer.wrapped.put(cipherText);
                
                // put ciphertext into our working buffer
                System.arraycopy(cipherText, 0, _workBuf.array(), 6, cipherText.length);
                
                // now TX HMAC over the sequence number, record length and ciphertext
                if (!Crypto.hmac_sha256_update(_usToPeer.hmac_ctx, _workBuf.array(), 
                        0, cipherText.length+6)) {
                    Log.e("Rhombus", "Failed to update HMAC for TX data");
                    ret = SecureStatusEnum.SECURE_ERROR_FATAL;
                    _state = SecureState.FATAL;
                    break;
                }
                
                byte[] hmac = Crypto.hmac_sha256_finalize(_usToPeer.hmac_ctx);
                if (hmac == null) {
                    Log.e("Rhombus", "Failed to finalize HMAC for TX data");
                    ret = SecureStatusEnum.SECURE_ERROR_FATAL;
                    _state = SecureState.FATAL;
                    break;
                }
                
                log_hex("HMAC'd TX data", _workBuf.array(), cipherText.length+6);
                log_hex("HMAC", hmac, hmac.length);
                
                // update our original caller's buffer so it knows
                // what to compact against
                dataIn.position(dataIn.position() + cur_record_len);
                
                // we take the first bytes of the HMAC and send them too
                _usToPeer.wrapped.put(hmac, 0, TRUNCATED_HMAC_LEN);
                
                // The caller's position has advanced only after encryption and HMAC succeeded, so
                // on a FATAL return dataIn still holds the unsent bytes. The counter advances once
                // per queued record to stay in step with the peer's receive count.
                _usToPeer.sequenceNum++;
            }
            
            break;
        }
            
        default:
            Log.w("Rhombus", String.format("Unhandled state %d", _state));
            ret = SecureStatusEnum.SECURE_ERROR_FATAL;
            _state = SecureState.FATAL;
            break;
            
        }
        
        return ret;
    }
    
    /**
     * Copies encrypted data for you to send over the network into dataOut
     * and returns the number of bytes copied
     */
    public int getWrapped(ByteBuffer dataOut) {
        int count=0;
        
        if (_usToPeer.wrapped.position() > 0) {
            if (dataOut.remaining() < _usToPeer.wrapped.position()) {
                count = dataOut.remaining();
            }
            else {
                count = _usToPeer.wrapped.position();
            }
            
            dataOut.put(_usToPeer.wrapped.array(), 0, count);
            
            // Drops the copied bytes and shifts the rest to the front, so position stays the count
            // still to send. For example, 50 queued and 30 copied leaves 20.
            _usToPeer.wrapped.flip();
            _usToPeer.wrapped.position(count);
            _usToPeer.wrapped.compact();
        }
        
        if (_usToPeer.wrapped.position() == 0) {
            // nothing left to send. so if we were SENDing some stuff, move
            // to the next state
            if (_state == SecureState.SEND_PUBLIC_KEY_AND_SALT) {
                if (_server) {
                    // all done!
                    _state = SecureState.HANDSHAKE_DONE;
                    
                    // The server's reply has been fully handed off. From now on, incoming data
                    // starts with a 2-byte record length.
                    _peerToUs.raw_additional_expected = 2; // expecting length value we'll be receiving from client
                } else {
                    // still need to see server's public key and salt
                    _state = SecureState.WANT_PUBLIC_KEY_AND_SALT;
                    // The client's key and salt have been handed off, so it now waits for the
                    // server's 64-byte public key and 16-byte salt.
                    _peerToUs.raw_additional_expected = 64 + 16;
                }
            }
        }
        
        return count;
    }
    
    public int getWrappedCountAvail() {
        return _usToPeer.wrapped.position();
    }

    /**
     * Call this, resulting in incoming data either consuming incoming data
     * from the network, or a byte buffer sent from a peer
     */
    public SecureStatusEnum unwrap(ByteBuffer dataIn) throws Exception {
        SecureStatusEnum ret = SecureStatusEnum.SECURE_ERROR_NONE;

        switch (_state) {
            case FATAL:
                Log.e("Rhombus",
                        "Already in FATAL state from previous error. Discard this context!");
                return SecureStatusEnum.SECURE_ERROR_FATAL;

            case SEND_PUBLIC_KEY_AND_SALT:
                // shouldn't call this!
                ret = SecureStatusEnum.SECURE_ERROR_NEED_WRITE;
                break;

            case WANT_PUBLIC_KEY_AND_SALT: {
                // we can consume the incoming data into our working buffer
                int len =
                        (dataIn.remaining() < _peerToUs.raw_additional_expected) ? dataIn
                                .remaining() : _peerToUs.raw_additional_expected;

                // Handshake bytes can arrive split in any way. raw gathers them until all 80 are
                // in, and len never exceeds what is still expected, so bytes of a following record
                // stay in dataIn.
                _peerToUs.raw.put(dataIn.array(), dataIn.arrayOffset() + dataIn.position(), len);
                dataIn.position(dataIn.position() + len);

                // update our expectations on incoming data
                _peerToUs.raw_additional_expected -= len;
                if (_peerToUs.raw_additional_expected == 0) {
                    _peerToUs.raw.flip();
                    byte[] peerPublicKey = new byte[ECC_Constants.SECP256R1_PUBLIC_KEY_SIZE];
                    byte[] peerSalt = new byte[16];
                    byte[] encryptionSalt = new byte[16];

                    // we have raw incoming (unencrytped) public key and salt, so
                    // generate our shared secret session key
                    _peerToUs.raw.get(peerPublicKey);
                    // now for the salt that the peer sent
                    _peerToUs.raw.get(peerSalt);
                    // Exactly 80 bytes were read, so compact leaves raw empty for the first
                    // record's length field.
                    _peerToUs.raw.compact();

                    log_hex("remote pubkey ", peerPublicKey, peerPublicKey.length);
                    log_hex("remote salt ", peerSalt, peerSalt.length);

                    // both sides use the server's salt for the encryption key
                    if (_server == false) {
                        // Both sides derive the same key from the shared session key, the
                        // pre-shared secret and the server's salt. A client takes that salt from
                        // the peer, a server from itself.
                        System.arraycopy(peerSalt, 0, encryptionSalt, 0, peerSalt.length);
                    } else {
                        System.arraycopy(_salt, 0, encryptionSalt, 0, _salt.length);
                    }

                    // generate session key
                    byte[] sessionKey =
                            ECC.generate_shared_session_key(ECC_Curves.ECC_SECP256R1, peerPublicKey,
                                    _keyPair.getPrivateKey());
                    if (sessionKey == null) {
                        Log.i("Rhombus", "Failed to generate session key");
                        ret = SecureStatusEnum.SECURE_ERROR_FATAL;
                        _state = SecureState.FATAL;
                        break;
                    }
                    
                    log_hex("salt", encryptionSalt, 16);
                    
                    _encryptionKey =
                            Crypto.generate_encryption_key(sessionKey, encryptionSalt, _secret);
                    if (_encryptionKey == null) {
                        Log.i("Rhombus", "Failed to generate encryption key");
                        ret = SecureStatusEnum.SECURE_ERROR_FATAL;
                        _state = SecureState.FATAL;
                        break;
                    }

                    Log.i("Rhombus", "Encryption Key created successfully");
                    
                    // now that we have encryption key, we can set up the encryption
                    // and decryption streams

                    log_hex("encrypt IV", _salt, _salt.length);
                    log_hex("decrypt IV", peerSalt, peerSalt.length);
                    
                    // the right salt combo should be provided
                    _usToPeer.encrypt_ctx = Crypto.aes128_cbc_pkcs7_ctx_new(true,
                            _encryptionKey, _salt);

                    // Each direction's IV is the sending side's salt. We encrypt with ours and
                    // decrypt with the peer's, which is the one the peer encrypts with.
                    _peerToUs.decrypt_ctx = Crypto.aes128_cbc_pkcs7_ctx_new(false, _encryptionKey,
                            peerSalt);

                    // setup the HMACs. each side generates 2 keys to use
                    // here we generate the first one used in TXing data to peer
                    byte[] keyHmac = Crypto.generate_encryption_key(_secret, _salt, null);
                    
                    // The HMAC keys mirror the same way. Our TX key, from the secret and our salt,
                    // is built with the same arguments as the peer's RX key, and our RX key below
                    // matches the peer's TX key.
                    _usToPeer.hmac_ctx = Crypto.hmac_sha256_ctx_new(keyHmac);

                    // and here we generate the second key, which is used for the peer
                    // to TX data to us, and we use that to verify receipt of data
                    // from the peer. other way around on the client
                    keyHmac = Crypto.generate_encryption_key(_secret, peerSalt, null);

                    _peerToUs.hmac_ctx = Crypto.hmac_sha256_ctx_new(keyHmac);

                    // we marshal out our ECC key, and our salt over to the peer
                    if (_server) {
                        // server's turn to send Client its pubkey/salt
                        _usToPeer.wrapped.put(_keyPair.getPublic());
                        _usToPeer.wrapped.put(_salt);

                        // The server replies only after receiving the client's key and salt. It
                        // reaches HANDSHAKE_DONE once getWrapped has drained this reply.
                        _state = SecureState.SEND_PUBLIC_KEY_AND_SALT;
                        ret = SecureStatusEnum.SECURE_ERROR_NEED_WRITE;
                    } else {
                        // client now expects the 2 bytes of record length
                        // from the server
                        _state = SecureState.HANDSHAKE_DONE;
                        // The client has already sent its key and salt, so it reads records right
                        // away.
                        _peerToUs.raw_additional_expected = 2;
                    }
                } else {
                    ret = SecureStatusEnum.SECURE_ERROR_NEED_UNWRAP;
                }

                break;
            }

            case HANDSHAKE_DONE: {
                // if we have data to give to the application, give it first
                if (_peerToUs.unwrapped.position() > 0) {
                    // give that first
                    ret = SecureStatusEnum.SECURE_ERROR_NEED_READ;
                    // A new record is taken in only once unwrapped is empty, because unwrapped
                    // holds exactly one 1024-byte record. The caller must drain it with
                    // getUnwrapped first.
                    break;
                }

                // we can consume the incoming data into our working buffer
                int len =
                        (dataIn.remaining() < _peerToUs.raw_additional_expected) ? dataIn
                                .remaining() : _peerToUs.raw_additional_expected;

                Log.i("Rhombus", String.format("Consuming %d/%d bytes from caller into our buffer",
                        len, dataIn.remaining()));

                _peerToUs.raw.put(dataIn.array(), dataIn.arrayOffset() + dataIn.position(), len);
                // update our original caller's buffer so it knows what to compact
                // against

                dataIn.position(dataIn.position() + len);

                _peerToUs.raw_additional_expected -= len;

                // Once a length is parsed, raw keeps those two bytes until the record completes.
                // This stays true while the rest of the record arrives over several calls.
                if (_peerToUs.raw.position() >= 2) {
                    // first 2 bytes of payload is actual record len
                    // allow by record len if not done yet
                    if (_peerToUs.cur_record_len == 0) {
                        _peerToUs.raw.flip();
                        // peek without updating position
                        _peerToUs.raw.mark();
                        _peerToUs.cur_record_len =
                                ((int) _peerToUs.raw.getShort() & 0xFFFF);
                        // Rewinding to the mark before compact() keeps the two length bytes at the
                        // front of raw. They stay part of the HMAC input, and the ciphertext later
                        // starts at offset 2 of tmp.
                        _peerToUs.raw.reset();

                        _peerToUs.raw.compact();

                        // Zero is rejected because the sender only wraps non-empty records, and
                        // because a cur_record_len of 0 means no length has been parsed yet. Above
                        // 1024, the record would not fit raw or unwrapped.
                        if ((_peerToUs.cur_record_len > SECURE_MAX_RECORD_SIZE)
                                || (_peerToUs.cur_record_len == 0)) {
                            Log.i("Rhombus", String.format("record len of %d from peer is not valid", _peerToUs.cur_record_len));
                            
                            ret = SecureStatusEnum.SECURE_ERROR_FATAL;
                            _state = SecureState.FATAL;
                            break;
                        }

                        // the record is padded up to the AES block size
                        _peerToUs.raw_additional_expected =
                                _peerToUs.cur_record_len
                                        & (CryptoConstants.AES128_BLOCK_SIZE - 1);
                        if (_peerToUs.raw_additional_expected > 0) {
                            _peerToUs.raw_additional_expected =
                                    _peerToUs.cur_record_len
                                            + (CryptoConstants.AES128_BLOCK_SIZE - _peerToUs.raw_additional_expected);
                        }
                        else {
                            _peerToUs.raw_additional_expected = _peerToUs.cur_record_len;
                        }
                        
                        // plus the good ole HMAC
                        _peerToUs.raw_additional_expected += TRUNCATED_HMAC_LEN;

                        Log.i("Rhombus", String.format(
                                "Expecting %d more bytes "+
                                "(incl padding and HMAC) for record len %d",
                                 _peerToUs.raw_additional_expected, _peerToUs.cur_record_len));
                    }

                    // now we know what payload to expect
                    // so setup to read it. it states the exact payload
                    // length we need

                    if (dataIn.remaining() > 0) {

                        // When the length was parsed in this call, the first copy stopped after
                        // two bytes. This second copy takes the payload from the same dataIn.
                        if (dataIn.remaining() < _peerToUs.raw_additional_expected) {
                            len = dataIn.remaining();
                        } else {
                            len = _peerToUs.raw_additional_expected;
                        }
                        Log.i("Rhombus", String.format(
                                "Consuming %d/%d bytes from caller into our buffer", len,
                                dataIn.remaining()));
                        _peerToUs.raw.put(dataIn.array(), dataIn.arrayOffset() + dataIn.position(),
                                len);

                        dataIn.position(dataIn.position() + len);
                        _peerToUs.raw_additional_expected -= len;
                    }

                    if (_peerToUs.raw_additional_expected == 0) {
                        _peerToUs.raw.flip();
                        
                        // the sequence number is not sent on the wire, but it is
                        // part of the HMAC, so we use the one we expect next
                        Log.i("Rhombus", String.format("RX packet should be seq_num %d", 
                                _peerToUs.sequenceNum));
                        
                        // The sequence number never goes on the wire. Each side counts records
                        // from 0, so a dropped, repeated or reordered record hashes a different
                        // number and fails the HMAC check.
                        byte [] implicit_seq = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN)
                                .putInt(_peerToUs.sequenceNum).array();
                        
                        // the record len and (AES128 padded) ciphertext, no truncated HMAC
                        byte [] tmp = new byte[_peerToUs.raw.limit() - TRUNCATED_HMAC_LEN];
                        byte [] hmac_recv = new byte[TRUNCATED_HMAC_LEN];
                        _peerToUs.raw.get(tmp);
                        _peerToUs.raw.get(hmac_recv);
                        // Exactly one record was read, so compact leaves raw empty for the next
                        // length field.
                        _peerToUs.raw.compact();
                        
                        
                        // hmac the implicit seq and ciphertext and make sure they match the truncated HMAC
                        if (!Crypto.hmac_sha256_update(_peerToUs.hmac_ctx, implicit_seq, 0, implicit_seq.length)) {
                            Log.e("Rhombus", "failed HMAC update for RX data");
                            ret = SecureStatusEnum.SECURE_ERROR_FATAL;
                            _state = SecureState.FATAL;
                            break;
                        }
                        if (!Crypto.hmac_sha256_update(_peerToUs.hmac_ctx, tmp, 0, tmp.length)) {
                            Log.i("Rhombus", "failed HMAC update for RX data");
                            ret = SecureStatusEnum.SECURE_ERROR_FATAL;
                            _state = SecureState.FATAL;
                            break;
                        }
                        byte [] hmacCalced = Crypto.hmac_sha256_finalize(_peerToUs.hmac_ctx);
                        if (hmacCalced == null) {
                            Log.i("Rhombus", "failed HMAC finalize for RX data");
                            ret = SecureStatusEnum.SECURE_ERROR_FATAL;
                            _state = SecureState.FATAL;
                            break;
                        }
                        
                        if (_array1BeginsWithArray2(hmacCalced, hmac_recv) == false) {
                            Log.i("Rhombus", String.format("HMAC'd implicit seq: %d", _peerToUs.sequenceNum));
                            log_hex("HMAC'd RX data", tmp, tmp.length);
                            log_hex("HMAC received", hmac_recv, TRUNCATED_HMAC_LEN);
                            log_hex("HMAC calc'd", hmacCalced, hmacCalced.length);
                            
                            // just ditch 
                            Log.w("Rhombus", "HMAC mismatch on RX data, bad peer. FATAL!");
                            
                            ret = SecureStatusEnum.SECURE_ERROR_FATAL;
                            _state = SecureState.FATAL;
                            break;
                        }

                        // We are here because we have N bytes of actual ciphertext to decrypt. So
                        // the 2byte record len is at location 0-1, so grab N bytes from offset 2.
                        // (which may include padding)
                        byte[] decryptedData =
                                Crypto.aes128_cbc_pkcs7_update(_peerToUs.decrypt_ctx, tmp, 2,
                                        tmp.length-2);
                        if (decryptedData == null) {
                            Log.i("Rhombus", String.format("failed to decrypt %d bytes for "
                                    + "record of len %d", 
                                    tmp.length-2, 
                                    _peerToUs.cur_record_len));
                            ret = SecureStatusEnum.SECURE_ERROR_FATAL;
                            _state = SecureState.FATAL;
                            break;
                        }

                        // we have plaintext
                        Log.i("Rhombus", String.format("Successful RX packet seq %d of len %d",
                                _peerToUs.sequenceNum,
                                _peerToUs.cur_record_len));
                        _peerToUs.sequenceNum++;
                        
                        // unencrypted data we can return to our caller,
                        // but, skip over potential padding
                        _peerToUs.unwrapped.put(decryptedData, 0, _peerToUs.cur_record_len);

                        // expect 2byte record len again
                        _peerToUs.raw_additional_expected = 2;
                        // Zero marks that the next two bytes must be parsed as a length.
                        _peerToUs.cur_record_len = 0;
                    } else {
                        ret = SecureStatusEnum.SECURE_ERROR_NEED_UNWRAP;
                    }
                } else {
                    // didn't receive enough to get record len
                    ret = SecureStatusEnum.SECURE_ERROR_NEED_UNWRAP;
                }
                break;
            }

            default:
                Log.i("Rhombus", String.format("Unhandled state %d", _state));
                ret = SecureStatusEnum.SECURE_ERROR_FATAL;
                _state = SecureState.FATAL;
                break;
        }

        return ret;
    }
    
    public int getUnwrapped(ByteBuffer dataOut) {
        int count=0;
        
        if (_peerToUs.unwrapped.position() > 0) {
            if (dataOut.remaining() < _peerToUs.unwrapped.position()) {
                count = dataOut.remaining();
            }
            else {
                count = _peerToUs.unwrapped.position();
            }
            
            dataOut.put(_peerToUs.unwrapped.array(), 0, count);
            
            // Same shifting as getWrapped: position afterwards is the number of plaintext bytes
            // not yet handed out.
            _peerToUs.unwrapped.flip();
            _peerToUs.unwrapped.position(count);
            _peerToUs.unwrapped.compact();
        }
        
        return count;
    }
    
    public int getUnwrappedCountAvail() {
        return _peerToUs.unwrapped.position();
    }
    
    public boolean handshakeDone() {
        return _state == SecureState.HANDSHAKE_DONE;
    }
    
    private static boolean _array1BeginsWithArray2(byte[] st, byte[] substr) {
        // Differences of all compared bytes are ORed together instead of returning at the first
        // mismatch, so the loop always runs substr.length times. st must be at least as long as
        // substr; here that is 32 against 10.
        int diff=0;
        for (int i=0; i < substr.length; i++) {
            diff |= (st[i] ^ substr[i]);
        }
        
        return diff == 0;
    }
}
