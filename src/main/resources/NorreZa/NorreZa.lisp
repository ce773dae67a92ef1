; NorreZa.lisp: start-up file of the NorreZa console, loaded by NorreZaConsole.initLisp()
(def t (eq? t t))
(def nil (eq? t ()))
