// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Decodes a map of key/value pairs into a new T, field by field. Unknown keys are ignored. */
public final class BuilderCodec<T> implements Codec<T> {
    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> factory, List<Field<T, ?>> fields) {
        this.factory = factory;
        this.fields = List.copyOf(fields);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(factory);
    }

    @Override
    public T decode(Object raw) {
        if (!(raw instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("expected key/value pairs, got " + raw);
        }
        T value = factory.get();
        for (Field<T, ?> f : fields) {
            if (map.containsKey(f.codec.getKey())) {
                f.set(value, map.get(f.codec.getKey()));
            }
        }
        return value;
    }

    private record Field<T, F>(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
        void set(T target, Object raw) {
            setter.accept(target, codec.getCodec().decode(raw));
        }
    }

    public static final class Builder<T> {
        private final Supplier<T> factory;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> factory) { this.factory = factory; }

        public <F> FieldStep<T> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldStep<>(this, new Field<>(codec, setter, getter));
        }

        public BuilderCodec<T> build() { return new BuilderCodec<>(factory, fields); }
    }

    public static final class FieldStep<T> {
        private final Builder<T> builder;
        private final Field<T, ?> field;

        private FieldStep(Builder<T> builder, Field<T, ?> field) {
            this.builder = builder;
            this.field = field;
        }

        public Builder<T> add() {
            builder.fields.add(field);
            return builder;
        }
    }
}
