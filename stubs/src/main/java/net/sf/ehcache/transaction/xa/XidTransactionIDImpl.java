/*
 * Stand-in for the cache core's class of the same name: the id of a cache's part of an XA transaction.
 */
package net.sf.ehcache.transaction.xa;

import java.io.Serializable;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * Keeps a serializable copy of the XA id; ids of equal XA ids and cache names are equal.
 */
public class XidTransactionIDImpl implements XidTransactionID {

    private static final long serialVersionUID = 1L;

    private final SerializableXid xid;
    private final String cacheName;

    public XidTransactionIDImpl(Xid xid, String cacheName) {
        this.xid = new SerializableXid(xid);
        this.cacheName = cacheName;
    }

    @Override
    public Xid getXid() {
        return xid;
    }

    @Override
    public String getCacheName() {
        return cacheName;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof XidTransactionIDImpl && ((XidTransactionIDImpl) obj).xid.equals(xid)
                && ((XidTransactionIDImpl) obj).cacheName.equals(cacheName);
    }

    @Override
    public int hashCode() {
        return xid.hashCode() * 31 + cacheName.hashCode();
    }

    @Override
    public String toString() {
        return "xid " + xid + " of " + cacheName;
    }

    /**
     * An XA id by value.
     */
    private static final class SerializableXid implements Xid, Serializable {

        private static final long serialVersionUID = 1L;

        private final int formatId;
        private final byte[] globalTransactionId;
        private final byte[] branchQualifier;

        SerializableXid(Xid xid) {
            this.formatId = xid.getFormatId();
            this.globalTransactionId = xid.getGlobalTransactionId().clone();
            this.branchQualifier = xid.getBranchQualifier().clone();
        }

        @Override
        public int getFormatId() {
            return formatId;
        }

        @Override
        public byte[] getGlobalTransactionId() {
            return globalTransactionId.clone();
        }

        @Override
        public byte[] getBranchQualifier() {
            return branchQualifier.clone();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SerializableXid)) {
                return false;
            }
            SerializableXid other = (SerializableXid) obj;
            return other.formatId == formatId && Arrays.equals(other.globalTransactionId, globalTransactionId)
                    && Arrays.equals(other.branchQualifier, branchQualifier);
        }

        @Override
        public int hashCode() {
            return (formatId * 31 + Arrays.hashCode(globalTransactionId)) * 31 + Arrays.hashCode(branchQualifier);
        }

        @Override
        public String toString() {
            return formatId + ":" + Arrays.toString(globalTransactionId) + ":" + Arrays.toString(branchQualifier);
        }
    }
}
