/*
 * Immutable key made from an owner, an option and a tag. Equality compares the three fields with
 * null-tolerant checks, and the hash is computed once from the same three fields.
 */
package unnamed;

public final class CacheKey {
   public final ServiceApi owner;
   public final ServiceApi.Options option;
   public final String tag;
   /**
    * Caching is sound because all three inputs are final. Since equals and the hash use the same
    * fields, equal keys give equal hashes.
    */
   public final int hash;

   @Override
   public final boolean equals(Object other) {
      if (other == null) {
         return false;
      } else if (other == this) {
         return true;
      } else if (!(other instanceof CacheKey)) {
         return false;
      } else {
         CacheKey key = (CacheKey)other;
         return ObjectUtils.equal(this.owner, key.owner) && ObjectUtils.equal(this.option, key.option) && ObjectUtils.equal(this.tag, key.tag);
      }
   }

   public CacheKey(ServiceApi owner, ServiceApi.Options option, String tag) {
      this.owner = owner;
      this.option = option;
      this.tag = tag;
      this.hash = ObjectUtils.hash(this.owner, this.option, this.tag);
   }

   public static CacheKey of(ServiceApi owner, ServiceApi.Options option, String tag) {
      return new CacheKey(owner, option, tag);
   }

   /**
    * Requires a non-null owner, because the owner is dereferenced directly.
    */
   public final String getOwnerName() {
      return this.owner.getName();
   }

   @Override
   public final int hashCode() {
      return this.hash;
   }
}
