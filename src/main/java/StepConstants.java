interface StepConstants {

    /**
     * A fixed table of eleven operand lengths, indexed from zero: the operand bytes of script commands
     * 100 to 110 (command 110 reads 6).
     */
    public static final int commandArgLengths[] = {6, 2, 4, 0, 5, 6, 8, 10, 2, 4, 6};
}
