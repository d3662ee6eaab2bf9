/*
 * Shared array holding the two hash values from Transforms, first then second.
 */
package unnamed;

public abstract class TransformHolder {

    public static final CertificateHash[] transforms = new CertificateHash[]{
            Transforms.firstHash,
            Transforms.secondHash,
    };

}
