/*
 * Bundles four byte arrays (data, sv, IV and wrapped key) into one value whose fields are set once
 * in the constructor and read back through getters.
 */
package ru.quarara.cryptopro.jcp.crypt.entity;

public class EncryptedContainer
{
    
    private final byte[] data;
    
    private final byte[] iv;
    
    private final byte[] wrappedKey;
    
    private final byte[] sv;
    
    /**
     * The parameter order (data, sv, iv, wrappedKey) differs from the field order, and the arrays
     * are kept as references, so callers share them.
     */
    public EncryptedContainer(byte[] data, byte[] sv, byte[] iv, byte[] wrappedKey)
    {
        super();
        this.data = data;
        this.iv = iv;
        this.wrappedKey = wrappedKey;
        this.sv = sv;
    }
    
    public byte[] getData()
    {
        return data;
    }
    
    public byte[] getIV()
    {
        return iv;
    }
    
    public byte[] getWrappedKey()
    {
        return wrappedKey;
    }
    
    public byte[] getSV()
    {
        return sv;
    }
    
}
