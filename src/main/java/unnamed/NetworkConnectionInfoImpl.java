/*
 * Value object pairing a network type with a mobile subtype; either may be null. Equality compares
 * against any NetworkConnectionInfo through its getters, and the nested builder collects both
 * values before creating an instance.
 */
package unnamed;

public final class NetworkConnectionInfoImpl extends NetworkConnectionInfo {
    public final NetworkType networkType;
    public final MobileSubtype mobileSubtype;

    /**
     * The marker argument is ignored; this only delegates to the two-argument constructor.
     */
    public NetworkConnectionInfoImpl(NetworkType networkType, MobileSubtype mobileSubtype, NetworkConnectionInfoImplMarker networkConnectionInfoImplMarker) {
        this(networkType, mobileSubtype);
    }

    @Override
    public NetworkType getNetworkType() {
        return networkType;
    }

    @Override
    public MobileSubtype getMobileSubtype() {
        return mobileSubtype;
    }

    @Override
    public String toString() {
        return "NetworkConnectionInfo{networkType=" + networkType + ", mobileSubtype=" + mobileSubtype + "}";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NetworkConnectionInfo)) {
            return false;
        }
        NetworkConnectionInfo networkConnectionInfo = (NetworkConnectionInfo) obj;
        NetworkType networkType = this.networkType;
        // Null-aware comparison: a null type equals only a null type.
        if (networkType == null ? networkConnectionInfo.getNetworkType() != null : !networkType.equals(networkConnectionInfo.getNetworkType())) {
            return false;
        }
        MobileSubtype mobileSubtype = this.mobileSubtype;
        if (mobileSubtype == null) {
            if (networkConnectionInfo.getMobileSubtype() == null) {
                return true;
            }
        } else if (mobileSubtype.equals(networkConnectionInfo.getMobileSubtype())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        NetworkType networkType = this.networkType;
        int i = 0;
        // Computes ((typeHash ^ 1000003) * 1000003) ^ subtypeHash, with null counted as 0; the
        // multiplication may wrap in int arithmetic. Instances equal by type and subtype get the
        // same hash.
        int hashCode = ((networkType == null ? 0 : networkType.hashCode()) ^ 1000003) * 1000003;
        MobileSubtype mobileSubtype = this.mobileSubtype;
        if (mobileSubtype != null) {
            i = mobileSubtype.hashCode();
        }
        return hashCode ^ i;
    }

    public NetworkConnectionInfoImpl(NetworkType networkType, MobileSubtype mobileSubtype) {
        this.networkType = networkType;
        this.mobileSubtype = mobileSubtype;
    }

    public static final class NetworkConnectionInfoBuilder extends NetworkConnectionInfo.Builder {
        public NetworkType networkType;
        public MobileSubtype mobileSubtype;

        @Override
        public NetworkConnectionInfo build() {
            // No validation: unset builder fields reach the instance as null.
            return new NetworkConnectionInfoImpl(this.networkType, this.mobileSubtype, null);
        }

        @Override
        public NetworkConnectionInfo.Builder setNetworkType(NetworkType networkType) {
            this.networkType = networkType;
            return this;
        }

        @Override
        public NetworkConnectionInfo.Builder setMobileSubtype(MobileSubtype mobileSubtype) {
            this.mobileSubtype = mobileSubtype;
            return this;
        }
    }
}
