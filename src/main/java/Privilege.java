/**
 * A privilege read from the privilege definition XML: its full dotted id, the dotted path of its
 * group and whether it is checked on the parent.
 */
public class Privilege {
   private final String _id;
   private final String _groupId;
   private final boolean _onParent;

   /**
    * All three fields are final and set only here, so a Privilege never changes after
    * construction.
    */
   public Privilege(String id, String groupId, boolean onParent) {
      _id = id;
      _groupId = groupId;
      _onParent = onParent;
   }

   public String GetId() { return _id; }
   public String GetGroupId() { return _groupId; }
   public boolean IsOnParent() { return _onParent; }
}
