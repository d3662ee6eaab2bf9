/*
 * Handles list-valued message fields that are read and written by raw offset through MemoryUtil.
 * makeImmutable swaps a field's list for a read-only view. mergeLists appends another message's
 * list onto this one, first replacing empty or read-only lists with growable ones so the append
 * can succeed.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ListFieldSchema extends AbstractListFieldSchema {
   /**
    * This is the class Collections.unmodifiableList returns for a random-access list. It is used
    * to recognise lists that are already wrapped.
    */
   public static final Class UNMODIFIABLE_LIST_CLASS = Collections.unmodifiableList(Collections.emptyList()).getClass();

   public ListFieldSchema(xy1 marker) {
      super((xy1)null);
   }

   @Override
   public final void makeImmutable(Object message, long offset) {
      List list = (List)MemoryUtil.getObject(message, offset);
      // Lazy string lists supply their own read-only view. A list already of the wrapped class is
      // left untouched and nothing is written back.
      if (list instanceof LazyStringList) {
         list = ((LazyStringList)list).getUnmodifiableView();
      } else {
         if (UNMODIFIABLE_LIST_CLASS.isAssignableFrom(list.getClass())) {
            return;
         }

         list = Collections.unmodifiableList(list);
      }

      MemoryUtil.putObject(message, offset, list);
   }

   @Override
   public final void mergeLists(Object message, Object other, long offset) {
      List otherList = (List)MemoryUtil.getObject(other, offset);
      int capacity = otherList.size();
      List list = (List)MemoryUtil.getObject(message, offset);
      // An empty target is replaced with a new list of the same lazy-or-plain kind, sized for the
      // incoming elements.
      if (list.isEmpty()) {
         if (list instanceof LazyStringList) {
            list = new LazyStringArrayList(capacity);
         } else {
            list = new ArrayList(capacity);
         }

         MemoryUtil.putObject(message, offset, list);
      } else {
         List copy;
         // Read-only targets are copied into a growable list with room for both lists, and the
         // copy is stored back before appending.
         if (UNMODIFIABLE_LIST_CLASS.isAssignableFrom(list.getClass())) {
            copy = new ArrayList(list.size() + capacity);
            copy.addAll(list);
            MemoryUtil.putObject(message, offset, copy);
            list = copy;
         } else if (list instanceof UnmodifiableLazyStringList) {
            LazyStringArrayList lazyCopy = new LazyStringArrayList(list.size() + capacity);
            lazyCopy.addAll(lazyCopy.size(), (UnmodifiableLazyStringList)list);
            MemoryUtil.putObject(message, offset, lazyCopy);
            list = lazyCopy;
         }
      }

      int size = list.size();
      int otherSize = otherList.size();
      // Elements are appended only when both lists are non-empty. When the target was empty, the
      // other list object itself is stored. For example, [] merged with [a,b] makes the field
      // share the other's list, while [x] merged with [a] gives [x,a].
      if (size > 0 && otherSize > 0) {
         list.addAll(otherList);
      }

      if (size > 0) {
         otherList = list;
      }

      MemoryUtil.putObject(message, offset, otherList);
   }
}
