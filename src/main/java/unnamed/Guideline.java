/*
 * Constraint-solver widget for a zero-thickness guide line with a single anchor: top for
 * orientation 0 (horizontal) or left for orientation 1 (vertical). Its position comes from one of
 * three settings: an offset from the parent's start, an offset from the parent's end, or a
 * fraction of the parent. addToSolver turns whichever is set into equations against the parent's
 * matching edges. updateAnchors reads the solved value back into position and size. Changing
 * orientation swaps the anchor and repoints every anchor slot at it.
 */
package unnamed;

public class Guideline extends ConstraintWidget {
   /**
    * -1 means unset for all three settings; each setter clears the other two, so at most one holds
    * a value other than -1.
    */
   public float guidePercent;
   public int guideBegin;
   public int guideEnd;
   public ConstraintAnchor anchor;
   public int orientation;
   public int lastOrientation;

   public Guideline() {
      this.guidePercent = -1.0F;
      this.guideBegin = -1;
      this.guideEnd = -1;
      // Every list slot points at the single guide anchor, so a lookup through any slot resolves
      // to it.
      this.anchor = this.mTop;
      this.orientation = 0;
      this.lastOrientation = 0;
      this.mAnchors.clear();
      this.mAnchors.add(this.anchor);
      int count = this.mListAnchors.length;

      for(int i = 0; i < count; ++i) {
         this.mListAnchors[i] = this.anchor;
      }

   }

   @Override
   public void updateAnchors(LinearSystem system) {
      // With no parent nothing is positioned. A vertical guide takes x from the solved anchor and
      // spans the parent's height with zero width; a horizontal guide takes y and spans the
      // parent's width.
      if (this.getParent() != null) {
         int value = system.getObjectVariableValue(this.anchor);
         if (this.orientation == 1) {
            this.setX(value);
            this.setY(0);
            this.setHeight(this.getParent().getHeight());
            this.setWidth(0);
         } else {
            this.setX(0);
            this.setY(value);
            this.setWidth(this.getParent().getWidth());
            this.setHeight(0);
         }
      }

   }

   public void setGuideBegin(int begin) {
      // Values below zero are ignored and keep the current setting. A valid begin clears percent
      // and end.
      if (begin > -1) {
         this.guidePercent = -1.0F;
         this.guideBegin = begin;
         this.guideEnd = -1;
      }

   }

   public void setGuideEnd(int end) {
      if (end > -1) {
         this.guidePercent = -1.0F;
         this.guideBegin = -1;
         this.guideEnd = end;
      }

   }

   public void setGuidePercent(float percent) {
      if (percent > -1.0F) {
         this.guidePercent = percent;
         this.guideBegin = -1;
         this.guideEnd = -1;
      }

   }

   public void setOrientation(int orientation) {
      // Setting the same orientation again does nothing, so the anchors are rebuilt only when the
      // orientation actually changes.
      if (this.orientation != orientation) {
         this.orientation = orientation;
         this.mAnchors.clear();
         if (this.orientation == 1) {
            this.anchor = this.mLeft;
         } else {
            this.anchor = this.mTop;
         }

         this.mAnchors.add(this.anchor);
         int count = this.mListAnchors.length;

         for(int i = 0; i < count; ++i) {
            this.mListAnchors[i] = this.anchor;
         }
      }

   }

   @Override
   public void addToSolver(LinearSystem system) {
      ConstraintWidgetContainer parent = (ConstraintWidgetContainer)this.getParent();
      if (parent != null) {
         ConstraintAnchor begin = parent.getAnchor(ConstraintAnchor.Type.LEFT);
         ConstraintAnchor end = parent.getAnchor(ConstraintAnchor.Type.RIGHT);
         ConstraintWidget parentWidget = this.mParent;
         boolean horizontalWrap;
         // The flag is first computed for the horizontal axis and then replaced for orientation 0
         // with the vertical axis's wrap-content state.
         if (parentWidget != null && parentWidget.mListDimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
            horizontalWrap = true;
         } else {
            horizontalWrap = false;
         }

         boolean parentWrapContent = horizontalWrap;
         if (this.orientation == 0) {
            begin = parent.getAnchor(ConstraintAnchor.Type.TOP);
            end = parent.getAnchor(ConstraintAnchor.Type.BOTTOM);
            parentWidget = this.mParent;
            parentWrapContent = parentWidget != null && parentWidget.mListDimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
         }

         // Begin wins over end, and end over percent. With guideBegin 48, the guide is tied to the
         // parent's start edge at offset 48.
         if (this.guideBegin != -1) {
            LinearSystemVariable guide = system.createObjectVariable(this.anchor);
            system.addEquality(guide, system.createObjectVariable(begin), this.guideBegin, 8);
            if (parentWrapContent) {
               // A wrapping parent must not end before the guide, so the guide stays inside it.
               system.addGreaterThan(system.createObjectVariable(end), guide, 0, 5);
            }
         } else {
            LinearSystemVariable guide;
            LinearSystemVariable parentEnd;
            if (this.guideEnd != -1) {
               guide = system.createObjectVariable(this.anchor);
               parentEnd = system.createObjectVariable(end);
               // The offset is negated to place the guide before the parent's end; with guideEnd
               // 20 it sits 20 units inside the end edge.
               system.addEquality(guide, parentEnd, -this.guideEnd, 8);
               if (parentWrapContent) {
                  system.addGreaterThan(guide, system.createObjectVariable(begin), 0, 5);
                  system.addGreaterThan(parentEnd, guide, 0, 5);
               }
            } else {
               if (this.guidePercent != -1.0F) {
                  guide = system.createObjectVariable(this.anchor);
                  parentEnd = system.createObjectVariable(end);
                  // The percent row links the guide to the parent's end variable scaled by
                  // guidePercent. If all three settings are -1, no equation is added.
                  system.addConstraint(LinearSystem.createRowDimensionPercent(system, guide, parentEnd, this.guidePercent));
               }
            }
         }

      }
   }

   @Override
   public ConstraintAnchor getAnchor(ConstraintAnchor.Type type) {
      // Only the guide's own axis resolves to its anchor. Center, baseline and none give null, and
      // an edge on the other axis breaks out to the AssertionError.
      switch(type) {
      case LEFT:
      case RIGHT:
         if (this.orientation == 1) {
            return this.anchor;
         }
         break;
      case TOP:
      case BOTTOM:
         if (this.orientation == 0) {
            return this.anchor;
         }
         break;
      case BASELINE:
      case CENTER:
      case CENTER_X:
      case CENTER_Y:
      case NONE:
         return null;
      default:
         break;
      }

      throw new AssertionError(type.name());
   }

   public int getOrientation() {
      return this.orientation;
   }

   public int getGuideBegin() {
      return this.guideBegin;
   }

   public int getGuideEnd() {
      return this.guideEnd;
   }

   public float getGuidePercent() {
      return this.guidePercent;
   }

   @Override
   public boolean isGuideline() {
      return true;
   }
}
