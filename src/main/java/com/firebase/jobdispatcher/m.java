/*
 * Holds a fixed set of values read through the q getters and is built by the nested a_2 builder.
 * The builder copies every value except d() from a source q, and a(boolean) sets that flag. Then
 * j() passes the builder to the b method of its y field before constructing m. The m constructor
 * copies the Bundle and turns a null constraints array into an empty one, so a() never returns
 * null.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class m implements q {
   private final Bundle i;
   private final boolean f;
   private final s c;
   private final int e;
   private final v d;
   private final boolean h;
   private final int[] g;
   private final String a;
   private final String b;

   /**
    * Field letters differ between the two classes, but each getter here returns what the builder's
    * getter of the same name gave: for example, i() returns a, copied from the builder's b, which
    * its own i() returns.
    */
   private m(m.a_2 builder) {
      this.a = builder.b;
      Bundle bundle;
      if(builder.c == null) {
         bundle = null;
      } else {
         // The copy keeps later puts into the builder's Bundle from showing up here, and a null
         // Bundle stays null.
         bundle = new Bundle(builder.c);
      }

      this.i = bundle;
      this.b = builder.d;
      this.c = builder.e;
      this.d = builder.h;
      this.e = builder.f;
      this.f = builder.j;
      int[] constraints;
      if(builder.g != null) {
         // The array is shared with the builder, not copied.
         constraints = builder.g;
      } else {
         constraints = new int[0];
      }

      this.g = constraints;
      this.h = builder.i;
   }

   @Override
   public int[] a() {
      return this.g;
   }

   @Override
   public Bundle b() {
      return this.i;
   }

   @Override
   public v c() {
      return this.d;
   }

   @Override
   public boolean d() {
      return this.h;
   }

   @Override
   public String e() {
      return this.b;
   }

   @Override
   public s f() {
      return this.c;
   }

   @Override
   public int g() {
      return this.e;
   }

   @Override
   public boolean h() {
      return this.f;
   }

   @Override
   public String i() {
      return this.a;
   }

   public static final class a_2 implements q {
      private String b;
      private String d;
      private s e = w.a;
      private final y a;
      private Bundle c;
      private int f = 1;
      private v h = v.a;
      private boolean i = false;
      private boolean j = false;
      private int[] g;

      a_2(y dispatcher, q source) {
         // The source's d() is not read, so i keeps its false default until a(boolean) changes it.
         this.a = dispatcher;
         this.d = source.e();
         this.b = source.i();
         this.e = source.f();
         this.j = source.h();
         this.f = source.g();
         this.g = source.a();
         this.c = source.b();
         this.h = source.c();
      }

      public m.a_2 a(boolean value) {
         this.i = value;
         return this;
      }

      public m j() {
         // If this call throws, no m is constructed.
         this.a.b(this);
         return new m(this);
      }

      @Override
      public String i() {
         return this.b;
      }

      @Override
      public String e() {
         return this.d;
      }

      @Override
      public s f() {
         return this.e;
      }

      @Override
      public int g() {
         return this.f;
      }

      @Override
      public boolean h() {
         return this.j;
      }

      @Override
      public int[] a() {
         int[] result;
         if(this.g == null) {
            result = new int[0];
         } else {
            result = this.g;
         }

         return result;
      }

      @Override
      public Bundle b() {
         return this.c;
      }

      @Override
      public v c() {
         return this.h;
      }

      @Override
      public boolean d() {
         return this.i;
      }
   }
}
