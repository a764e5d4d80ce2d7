/*
 * Forwards option processing and object emission to a stub emitter and a meta-type emitter, both
 * built from the same apf and options, calling the stub emitter first each time.
 */
import java.util.ArrayList;

public class CsEmitter extends EvdatixEmitter
{
   // Member variables
   private final CsStubEmitter _stubEmitter;
   private final CsMetaTypeEmitter _metaTypeEmitter;

   // EvdatixEmitter methods

   CsEmitter(EvdatixApf apf, String emitterOptions)
   {
      // The option string goes only to the two sub-emitters, not to this base class.
      super(apf);
      _stubEmitter = new CsStubEmitter(apf, emitterOptions);
      _metaTypeEmitter = new CsMetaTypeEmitter(apf, emitterOptions);
   }

   public void processOptions()
   {
      _stubEmitter.processOptions();
      _metaTypeEmitter.processOptions();      
   }

   public void emitObjects(ArrayList<EvdatixType.Object> objList)
   {
      _stubEmitter.emitObjects(objList);
      _metaTypeEmitter.emitObjects(objList);
   }
}
