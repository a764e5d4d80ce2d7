/*
 * Walks a starting object and every type reachable through getNestedList, breadth first, keeping a
 * queue of pending objects seeded with the start.
 */
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator that iterates through (possibly repeated) nested types,
 * breadth first, starting with the given object.
 */
class NestedTypeIterator implements Iterator<EvdatixType.Object> {
   private ArrayList<EvdatixType.Object> _pendingTypes = new ArrayList<EvdatixType.Object>();

   public NestedTypeIterator(EvdatixType.Object object) {
      _pendingTypes.add(object);
   }

   @Override
   public boolean hasNext() {
      return !_pendingTypes.isEmpty();
   }

   @Override
   public EvdatixType.Object next() {
      if (_pendingTypes.isEmpty()) {
         throw new NoSuchElementException();
      }
      // Removing the head and appending its nested list to the tail gives breadth-first order; an
      // object listed twice is returned twice.
      EvdatixType.Object object = _pendingTypes.remove(0);
      _pendingTypes.addAll(object.getNestedList());
      return object;
   }

   @Override
   public void remove() {
      throw new UnsupportedOperationException();
   }
}
