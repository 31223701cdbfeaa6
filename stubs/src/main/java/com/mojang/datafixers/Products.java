// Stand-in for DataFixerUpper's Products (com.mojang.datafixers), written for this mod's tests and example; not the real class.
package com.mojang.datafixers;

import com.mojang.datafixers.util.Function13;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/** The groups of record fields made by RecordCodecBuilder.Instance.group; apply joins them with a constructor. */
@SuppressWarnings("unchecked")
public final class Products {
    public static final class P1<O, T1> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P1(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /**
         * Here and in the other Pn classes the instance argument is ignored and a
         * RecordCodecBuilder comes back directly; in DataFixerUpper, apply goes through the
         * instance's map or ap and returns an App.
         */
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0]));
        }
    }

    public static final class P2<O, T1, T2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P2(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<T1, T2, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1]));
        }
    }

    public static final class P3<O, T1, T2, T3> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P3(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function3<T1, T2, T3, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }
    }

    public static final class P4<O, T1, T2, T3, T4> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P4(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
        }
    }

    public static final class P5<O, T1, T2, T3, T4, T5> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P5(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function5<T1, T2, T3, T4, T5, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
        }
    }

    public static final class P6<O, T1, T2, T3, T4, T5, T6> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P6(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
        }
    }

    public static final class P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P13(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12]));
        }
    }
}
