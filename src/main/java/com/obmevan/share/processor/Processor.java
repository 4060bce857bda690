package com.obmevan.share.processor;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

/**
 * Takes inputs of type I one at a time and gives outputs of type O, until stopped. Processors are
 * made by a {@link Factory} from the options form that the factory offers and the user fills.
 */
public abstract class Processor<I, O> {
    public enum TYPE { INTEGRATION }

    private final TYPE _type;

    /** @param $type the kind of processor; null for the processor of {@link Factory.Option#INVALID}. */
    protected Processor(TYPE $type) { _type = $type; }

    public TYPE getType() { return _type; }

    /** Processes one input; returns the output, if any. */
    public abstract O process(I $input);

    /** Stops the processor; it takes no more input. */
    public abstract void stop();

    /**
     * Makes processors. {@link #getOptions} offers a form (a map of keys to elements, as a
     * StringMimeType) built from the outputs the host has, of the types in {@link #getInputInterests};
     * {@link #make} builds a processor from the form the user filled in.
     */
    public interface Factory {
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
        @interface Info { String title(); }

        interface Inject {
            /** Marks the field that the host sets to its {@link com.obmevan.share.utils.settings.Settings}. */
            @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
            @interface Settings {}
        }

        List<Element.TYPE> getInputInterests();
        ListenableFuture<StringMimeType> getOptions(StringMimeType... $outputs);
        Processor<?, ?> make(StringMimeType $mimeType, String... $props);

        /** What a factory gives when it cannot make a processor. */
        enum Option {
            /** A processor that refuses every input: the options given were not valid. */
            INVALID;

            public <I, O> Processor<I, O> make(final StringMimeType $mimeType) {
                return new Processor<I, O>(null) {
                    @Override public O process(I $input) {
                        throw new IllegalStateException("Invalid options (" + ($mimeType == null ? null : $mimeType.getMimeType())
                                + "); this processor takes no input.");
                    }
                    @Override public void stop() {}
                };
            }
        }

        /** A factory with a name and the type of the processors it makes. */
        abstract class Default implements Factory {
            private final String _name;
            private final TYPE _type;

            protected Default(String $name, TYPE $type) {
                _name = $name;
                _type = $type;
            }

            public String getName() { return _name; }
            public TYPE getType() { return _type; }

            /** No interests unless a factory names some. */
            @Override public List<Element.TYPE> getInputInterests() { return ImmutableList.of(); }
        }
    }
}
